/*
 * Turns an OpenDreams job template into a CommandInfo, persists it and submits it to the
 * scheduler, then records the exit code when told the command has ended. The job's id doubles as
 * the command id, and the JobInfo object kept here is the one getInfo returns, so the state
 * changes made by execute and onFinish show through it.
 */
package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import zalvoza.exception.OperationFailureException;
import zalvoza.logic.CommandInfo;
import zalvoza.logic.CommandNotification;
import zalvoza.server.services.commandpersistenceservice.CommandPersistenceService;
import zalvoza.server.services.openbusservice.OpenBusService;
import zalvoza.server.services.schedulerservice.SchedulerService;

import java.io.Serializable;
import java.util.UUID;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

import tecgraf.openbus.DRMAA.v2_0.Job;
import tecgraf.openbus.DRMAA.v2_0.JobHelper;
import tecgraf.openbus.DRMAA.v2_0.JobInfo;
import tecgraf.openbus.DRMAA.v2_0.JobOperations;
import tecgraf.openbus.DRMAA.v2_0.JobPOATie;
import tecgraf.openbus.DRMAA.v2_0.JobState;
import tecgraf.openbus.opendreams.v2_0.FinalizationType;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobInfoImpl;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplate;

/**
 * Job servant: a command made from an OpenDreamsJobTemplate, whose id is the job id. Its state
 * is kept in its OpenDreamsJobInfo.
 */
public class OpenDreamsJob implements JobOperations, Serializable {

	private OpenDreamsJobTemplate template;
	private OpenDreamsJobInfoImpl info = new OpenDreamsJobInfoImpl();

	/**
	 * Transient, so a deserialized job has no reference and corbaObjectReference makes a new one.
	 */
	private transient Job ref;

	public OpenDreamsJob(String sessionName, OpenDreamsJobTemplate template) {
		this.template = template;
		this.info.jobId = UUID.randomUUID().toString();
		this.info.description = template.description;
		// Stays undetermined until execute queues the job.
		this.info.jobState = JobState.UNDETERMINED;
		this.info.finalizationType = FinalizationType.UNDEFINED;
	}

	/**
	 * Saves the job's command, in the project userId/project, and submits it to the scheduler.
	 */
	public void execute(String userId) {
		// Executable first, then the arguments: remoteCommand run with args a, b gives run a b.
		String[] commandLine = new String[template.args.length + 1];
		commandLine[0] = template.remoteCommand;
		System.arraycopy(template.args, 0, commandLine, 1, template.args.length);
		// minSlots becomes the command's processors and minPhysMemory its memory.
		CommandInfo cmd = new CommandInfo(info.jobId, userId, userId + "/" + template.project, commandLine,
				template.priority, template.minSlots, template.minPhysMemory);
		info.jobOwner = userId;
		info.jobState = JobState.QUEUED;
		// Saved before submission, so the command is on record under its project and id by the
		// time the scheduler gets it.
		CommandPersistenceService.getInstance().saveCommandInfo(cmd);
		SchedulerService.getInstance().submitCommand(cmd);
	}

	public void onFinish(String userId, CommandNotification notification) {
		info.exitStatus = notification.getExitCode();
		// Exit code 0 gives DONE and SUCCESS; any other, such as 1 or -1, gives FAILED and
		// EXECUTION_ERROR.
		boolean success = notification.getExitCode() == 0;
		info.jobState = success ? JobState.DONE : JobState.FAILED;
		info.finalizationType = success ? FinalizationType.SUCCESS : FinalizationType.EXECUTION_ERROR;
	}

	@Override
	public String jobId() {
		return info.jobId;
	}

	@Override
	public JobInfo getInfo() {
		return info;
	}

	/**
	 * Creates one tie and reference per job object; later calls return the cached reference.
	 */
	public Job corbaObjectReference() throws OperationFailureException, ServantNotActive, WrongPolicy {
		if (this.ref == null) {
			// Throws OperationFailureException if the ORB has not been started.
			POA poa = OpenBusService.getInstance().getRootPOA();
			this.ref = JobHelper.narrow(poa.servant_to_reference(new JobPOATie(this, poa)));
		}
		return this.ref;
	}
}
