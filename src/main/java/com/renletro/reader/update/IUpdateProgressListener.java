/*
 * Receives firmware update progress from an IUpdatable device as a percentage.
 */
package com.renletro.reader.update;

public interface IUpdateProgressListener {
    void progress(int percent);
}
