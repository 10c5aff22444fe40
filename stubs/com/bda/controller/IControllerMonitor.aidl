// Stand-in for the MOGA controller SDK (com.bda.controller): the log callback that MonitorManager
// calls, written from that caller.
package com.bda.controller;

interface IControllerMonitor {
    void onLog(int tag, int level, String logLine);
}
