package zalvoza.server.services.opendreamsservice.servermonitor.v1_0;

import tecgraf.openbus.servermonitor.v1_0.IServerMonitorPOA;

/**
 * Servant of the server monitor facet, which has no operations.
 */
public class ServerMonitor extends IServerMonitorPOA {
}
