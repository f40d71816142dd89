package zalvoza.server.services.opendreamsservice.algorithm.v1_1;

import tecgraf.openbus.algorithmservice.v1_1.AlgorithmServicePOA;

/**
 * Servant of the algorithm service facet, which has no operations.
 */
public class AlgorithmService extends AlgorithmServicePOA {
}
