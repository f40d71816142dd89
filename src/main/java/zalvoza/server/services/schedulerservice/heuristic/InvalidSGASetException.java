/*
 * Checked exception from Allocation.setAllocation when the server state is not among the simulated
 * states.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.SGASet;

class InvalidSGASetException extends Exception {

	InvalidSGASetException(SGASet server, Allocation alloc) {
		super("SGASet "+server.getName()+" não encontrado na alocação "+alloc);
	}

}
