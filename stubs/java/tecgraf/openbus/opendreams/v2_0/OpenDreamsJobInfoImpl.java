// Stand-in for the OpenBus OpenDreams SDK: the concrete OpenDreamsJobInfo valuetype.
package tecgraf.openbus.opendreams.v2_0;

public class OpenDreamsJobInfoImpl extends OpenDreamsJobInfo {
}
