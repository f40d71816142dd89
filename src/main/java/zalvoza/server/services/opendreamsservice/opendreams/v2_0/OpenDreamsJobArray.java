/*
 * Creates and submits a batch of OpenDreamsJob instances from one template, keeping them by job id
 * so their CORBA references can be handed out together. Each job gets the same template and
 * session name; the loop index only decides how many jobs are made.
 */
package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import zalvoza.exception.OperationFailureException;
import zalvoza.server.Server;
import zalvoza.server.services.openbusservice.OpenBusService;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

import tecgraf.openbus.DRMAA.v2_0.InternalException;
import tecgraf.openbus.DRMAA.v2_0.InvalidArgumentException;
import tecgraf.openbus.DRMAA.v2_0.Job;
import tecgraf.openbus.DRMAA.v2_0.JobArray;
import tecgraf.openbus.DRMAA.v2_0.JobArrayHelper;
import tecgraf.openbus.DRMAA.v2_0.JobArrayOperations;
import tecgraf.openbus.DRMAA.v2_0.JobArrayPOATie;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplate;

/**
 * JobArray servant: one job of the template for each index from begin to end, by step.
 */
public class OpenDreamsJobArray implements JobArrayOperations, Serializable {

	private String jobArrayId = UUID.randomUUID().toString();
	private String sessionName;
	private OpenDreamsJobTemplate template;
	/**
	 * Insertion-ordered, so getJobs returns references in creation order.
	 */
	private Map<String, OpenDreamsJob> jobs = new LinkedHashMap<String, OpenDreamsJob>();

	private transient JobArray ref;

	public OpenDreamsJobArray(String sessionName, String userId, OpenDreamsJobTemplate template) {
		this.sessionName = sessionName;
		this.template = template;
	}

	public void execute(String userId, int beginIndex, int endIndex, int step) throws InvalidArgumentException {
		// Rejects a step below 1 and a begin after the end; begin equal to end makes exactly one
		// job.
		if (step < 1 || beginIndex > endIndex) {
			throw new InvalidArgumentException("Intervalo inválido: " + beginIndex + " a " + endIndex
					+ " com passo " + step);
		}
		// Indexes 1 to 10 with step 3 visit 1, 4, 7 and 10, giving four jobs.
		for (int index = beginIndex; index <= endIndex; index += step) {
			OpenDreamsJob job = new OpenDreamsJob(this.sessionName, this.template);
			// Executed before being stored; if execute throws, the jobs made earlier stay in the
			// map and stay submitted.
			job.execute(userId);
			this.jobs.put(job.jobId(), job);
		}
	}

	@Override
	public String jobArrayId() {
		return jobArrayId;
	}

	public Map<String, OpenDreamsJob> jobsMap() {
		// The live map is returned, so callers see and can change the jobs held here.
		return jobs;
	}

	@Override
	public Job[] getJobs() throws InternalException {
		// One failing reference aborts the whole call; the error is logged and rethrown as
		// InternalException with the cause appended.
		try {
			Job[] refs = new Job[jobs.size()];
			int i = 0;
			for (OpenDreamsJob job : jobs.values()) {
				refs[i++] = job.corbaObjectReference();
			}
			return refs;
		} catch (OperationFailureException | ServantNotActive | WrongPolicy e) {
			String msg = "Erro ao criar referências dos jobs do job array " + jobArrayId;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
		}
	}

	/**
	 * Creates one tie and reference per job array object; later calls return the cached reference.
	 */
	public JobArray corbaObjectReference() throws OperationFailureException, ServantNotActive, WrongPolicy {
		if (this.ref == null) {
			POA poa = OpenBusService.getInstance().getRootPOA();
			this.ref = JobArrayHelper.narrow(poa.servant_to_reference(new JobArrayPOATie(this, poa)));
		}
		return this.ref;
	}
}
