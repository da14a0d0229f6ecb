// Stand-in for the platform's native serial-port class that DeviceFactory preloads by name; it holds nothing.
package com.dralero.dev_manager;

public class SerialPort2Native {
}
