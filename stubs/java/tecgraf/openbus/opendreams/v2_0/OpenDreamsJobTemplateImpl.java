// Stand-in for the OpenBus OpenDreams SDK: the concrete OpenDreamsJobTemplate valuetype.
package tecgraf.openbus.opendreams.v2_0;

public class OpenDreamsJobTemplateImpl extends OpenDreamsJobTemplate {
}
