// Stand-in for the V30 terminal service locator: returns the virtual terminal fed by stubs/data/smartpos/terminal.json.
package com.cylalix.smartpos.service.v30;

public class SmartPosService {
    public static IPosService get() {
        return VirtualPosService.get();
    }
}
