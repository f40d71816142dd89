package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import zalvoza.exception.OperationFailureException;
import zalvoza.logic.CommandNotification;
import zalvoza.server.Server;
import zalvoza.server.Service;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.openbusservice.OpenBusService;
import zalvoza.util.messages.IMessageListener;
import zalvoza.util.messages.Message;
import zalvoza.util.messages.filters.BodyTypeFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

import tecgraf.openbus.DRMAA.v2_0.DeniedByDrmsException;
import tecgraf.openbus.DRMAA.v2_0.InternalException;
import tecgraf.openbus.DRMAA.v2_0.InvalidArgumentException;
import tecgraf.openbus.DRMAA.v2_0.Job;
import tecgraf.openbus.DRMAA.v2_0.JobArray;
import tecgraf.openbus.DRMAA.v2_0.JobInfo;
import tecgraf.openbus.DRMAA.v2_0.JobSession;
import tecgraf.openbus.DRMAA.v2_0.JobSessionHelper;
import tecgraf.openbus.DRMAA.v2_0.JobSessionOperations;
import tecgraf.openbus.DRMAA.v2_0.JobSessionPOATie;
import tecgraf.openbus.DRMAA.v2_0.JobState;
import tecgraf.openbus.DRMAA.v2_0.JobTemplate;
import tecgraf.openbus.DRMAA.v2_0.TimeoutException;
import tecgraf.openbus.opendreams.v2_0.FinalizationType;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobInfo;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobTemplate;

/**
 * Session servant for the DRMAA JobSession interface. Jobs and job arrays are kept in
 * PersistentMaps keyed by id, so they outlast this object. The CORBA reference, the termination
 * listener and the opened flag are transient and are rebuilt by corbaObjectReference() and
 * onResume().
 */
public class OpenDreamsJobSession implements JobSessionOperations, Serializable {
  
	public static long TIMEOUT_WAIT_FOREVER = -1;
	public static long TIMEOUT_NO_WAIT = 0;
	
	private static final String JOBS_DIR = "jobs";
	private static final String JOB_ARRAYS_DIR = "job_arrays";

	private String sessionName;
	private String contact;
	private String userId;

	private PersistentMap<String, OpenDreamsJob> jobs;
	private PersistentMap<String, OpenDreamsJobArray> jobArrays;

	private transient JobSession ref;
	private transient Serializable listenerId;
	private transient boolean opened = false;
	
	/**
	 * The session-wide termination listener is registered here, so jobs submitted later are
	 * finished through onFinish without a call to onResume().
	 */
	public OpenDreamsJobSession(String sessionName, String contact, String userId) {
		this.sessionName = sessionName;
		this.contact = contact;
		this.userId = userId;
		this.jobs = new PersistentMap<>(PersistentObject.generatePath(JOBS_DIR, sessionName));
		this.jobArrays = new PersistentMap<>(PersistentObject.generatePath(JOB_ARRAYS_DIR, sessionName));
		this.listenerId = setSessionOnJobTerminateListener();
		opened = true;
	}

	/**
	 * After deserialization opened is false, because transient fields take their default and the
	 * field initializer is not run. This re-registers the listener once; later calls do nothing
	 * while opened is true.
	 */
	public void onResume() {
		if (!this.opened) {
			System.out.println("Session " + this.sessionName + " being resumed");
			// listenerId is transient too, so it is null here after deserialization and nothing is
			// cleared.
			if (this.listenerId != null) {
				MessageService.getInstance().clearServerMessageListener(this.listenerId);
			}
			this.listenerId = setSessionOnJobTerminateListener();
			this.opened = true;
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * defaultReadObject must run first because the map paths are derived from sessionName, which
	 * it restores. The maps it read are then replaced by ones bound to this session name's paths.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.jobs = new PersistentMap<String, OpenDreamsJob>(PersistentObject.generatePath(JOBS_DIR, sessionName));
		this.jobArrays = new PersistentMap<String, OpenDreamsJobArray>(PersistentObject.generatePath(JOB_ARRAYS_DIR, sessionName));
	}

	// ===============================================================
	// Operações CORBA
	// ===============================================================

	/**
	 * @return o contato (contact string) especificado no
	 *         createJobSession()
	 */
	public String contact() {
		return this.contact;
	}

	/**
	 * @return o nome da sessão especificado no createJobSession()
	 */
	public String sessionName() {
		return this.sessionName;
	}

	/**
	 * @return um vetor de <code>String</code> de categorias a partir das quais
	 *         Jobs podem ser subsequentemente criados (veja
	 *         createJobTemplate()). Os elementos do vetor retornado
	 *         podem ser usados no atributo <code>jobCategory</code> de um
	 *         template de job.
	 */
	public String[] jobCategories() {
		return new String[0];
	}

	/**
	 * Retorna propriedades que são relativas aos jobs. O resultado inclui
	 * apenas os jobs que "casaram" com as informações do JobInfo.
	 * 
	 * @param filter
	 *            um jobinfo com informações dos jobs a serem buscados
	 * @return uma lista de jobs.
	 * @see #JobInfo Leva em conta que valores omitidos no JobInfo comportam
	 *      como "coringa", considerando todos"
	 */
	public Job[] getJobs(JobInfo filter) {
		// The filter must be an OpenDreamsJobInfo. Any other JobInfo type throws
		// ClassCastException here, outside the try.
		OpenDreamsJobInfo filterJobInfo = (OpenDreamsJobInfo) filter;
		ArrayList<Job> filtered = new ArrayList<Job>();
		// The values of the underlying ConcurrentHashMap are iterated weakly consistently. Jobs
		// added meanwhile by runJob may or may not appear, and no ConcurrentModificationException
		// is thrown.
		for (OpenDreamsJob job : this.jobs.values()) {
			try {
				JobInfo jobInfo = job.getInfo();
				// The fields are taken from the filter's class and also read from each job's info,
				// so the info must be an instance of that class or a subclass.
				List<Field> fields = getAllFields(new ArrayList<Field>(), filter.getClass());
				// A description of "UNSET" makes the filter match every job, whatever its other
				// fields hold.
				if (match(filter, jobInfo, fields) || filterJobInfo.description.equals("UNSET")) {
					filtered.add(job.corbaObjectReference());
				}
			} catch (OperationFailureException | ServantNotActive | WrongPolicy e) {
				String msg = "Erro ao criar referências do Job " + job.jobId();
				Server.logSevereMessage(msg, e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				String msg = "Erro ao filtrar jobs a partir das informações " + filter.toString();
				Server.logSevereMessage(msg, e);
				e.printStackTrace();
			}
		}
		return filtered.toArray(new Job[]{});
	}

	/**
	 * Returns true only when every compared field of info agrees with the filter. These filter
	 * values act as wildcards: UNSET_INTEGER or 0 for int, UNSET_LONG or 0 for long, "indefinido"
	 * or "" for String, a zero-length array, JobState.UNDETERMINED and FinalizationType.UNDEFINED.
	 * Fields of any other type must be equal. For example, a filter whose only non-wildcard field
	 * is a String "x" matches just the jobs holding "x" there.
	 */
	private boolean match(JobInfo filter, JobInfo info, List<Field> fields) throws IllegalAccessException {
		for (Field field : fields) {
			// serialVersionUID, _truncatable_ids and allocatedMachines are never compared.
			if(!field.getName().equals("serialVersionUID")
					&& !field.getName().equals("_truncatable_ids")
					&& !field.getName().equals("allocatedMachines")) {
				// This lets get() read fields that are not public.
				field.setAccessible(true);
				if (field.getType().equals(int.class) || field.getType().equals(Integer.class)) {
					Integer integerValue = ((Integer)field.get(filter));
					if(!integerValue.equals(SessionManager.UNSET_INTEGER) && !integerValue.equals(0)
							&& !integerValue.equals(field.get(info))) {
						return false;
					}
				} else if (field.getType().equals(long.class) || field.getType().equals(Long.class)) {
					Long longValue = ((Long)field.get(filter));
					if(!longValue.equals(SessionManager.UNSET_LONG) && !longValue.equals(0L)
							&& !longValue.equals(field.get(info))) {
						return false;
					}
				} else if (field.getType().equals(String.class)) {
					String stringValue = ((String)field.get(filter));
					if(!stringValue.equals("indefinido") && !stringValue.isEmpty()
							&& !stringValue.equals(field.get(info))) {
						return false;
					}
				} else if (field.getType().equals(String[].class)) {
					String[] stringVectorValue = ((String[])field.get(filter));
					if(stringVectorValue.length > 0
							&& !Arrays.equals(stringVectorValue, (String[]) field.get(info))) {
						return false;
					}
				} else if (field.getType().equals(String[][].class)) {
					String[][] stringMatrixValue = ((String[][])field.get(filter));
					if(stringMatrixValue.length > 0
							&& !Arrays.deepEquals(stringMatrixValue, (String[][]) field.get(info))) {
						return false;
					}
				} else if (field.getType().equals(JobState.class)) {
					if (!field.get(filter).equals(JobState.UNDETERMINED)
							&& !field.get(filter).equals(field.get(info))) {
						return false;
					}
				} else if (field.getType().equals(FinalizationType.class)) {
					if (!field.get(filter).equals(FinalizationType.UNDEFINED)
							&& !field.get(filter).equals(field.get(info))) {
						return false;
					}
				} else {
					if (!field.get(filter).equals(field.get(info))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Appends the declared fields of type and of every superclass, subclass first, to the given
	 * list and returns that same list. Static fields are included, so callers must skip the ones
	 * they do not want compared.
	 */
	public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
		fields.addAll(Arrays.asList(type.getDeclaredFields()));

		if (type.getSuperclass() != null) {
			fields = getAllFields(fields, type.getSuperclass());
		}

		return fields;
	}

	/**
	 * Recupera uma referência a um JobArray a partir de seu jobArrayId. Um
	 * JobArray é um conjunto de jobs criados a partir de um template de job.
	 * 
	 * @param jobArrayId
	 *            id do job array
	 * @return referência a um jobarray
	 * @throws InvalidArgumentException
	 *             Caso o id não corresponda a um job array válido
	 */
	public JobArray getJobArray(String jobArrayId) throws InvalidArgumentException, InternalException {

		try {

			if (!this.jobArrays.containsKey(jobArrayId)) {
				throw new InvalidArgumentException("O job array especificado " + jobArrayId
						+ " não foi encontrado.");
			}

			return this.jobArrays.get(jobArrayId).corbaObjectReference();
		} catch (InvalidArgumentException e) {
			throw e;
		} catch (Throwable e) {
			String msg = "Erro na recuperação do job array " + jobArrayId;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
		}
	}

	/**
	 * Submete um job de acordo com o <code>jobTemplate</code> recebido e
	 * retorna uma referência a ele.
	 * 
	 * @param jobTemplate
	 *            template do job; deve ser um {@link OpenDreamsJobTemplate}
	 * @return referência ao job submetido
	 * @throws DeniedByDrmsException
	 *             Falha de autenticação do usuário.
	 * @throws InvalidArgumentException
	 *             Caso o template não seja um {@link OpenDreamsJobTemplate}.
	 * @throws InternalException
	 *             Erro interno da implementação
	 */
	@Override
	public synchronized Job runJob(JobTemplate jobTemplate) throws DeniedByDrmsException, InvalidArgumentException, InternalException {

		Server.logFineMessage("OpenDreamsJobSession: runJob");

		// The caller's login replaces the session's userId. The session listener passes that
		// userId to onFinish.
		try {

			/*
			 * This authentication is important to set up the "caller" of the
			 * CORBA call.
			 */
			this.userId = OpenBusService.getInstance().initZalvoZaAccess();
			SessionManager.checkUser(this.userId);

			if (!(jobTemplate instanceof OpenDreamsJobTemplate)) {
				throw new InvalidJobTemplateException("Não foi possível executar o JobTemplate recebido");
			}

			OpenDreamsJobTemplate jt = (OpenDreamsJobTemplate) jobTemplate;

			OpenDreamsJob job = new OpenDreamsJob(this.sessionName, jt);

			// The job is stored only after execute() returns, so a job whose submission throws is
			// never kept. put also saves the map.
			job.execute(this.userId);

			this.jobs.put(job.jobId(), job);
			
			return job.corbaObjectReference();

		} catch (DeniedByDrmsException e) {
			e.printStackTrace();
			String msg = "Erro de autenticação no ZALVOZA do usuário " + this.userId;
			Server.logSevereMessage(msg, e);
			throw e;

		} catch (InvalidJobTemplateException e) {
			String msg = "Falha na submissão do comando pelo usuário " + this.userId + ": "
					+ e.getMessage();
			Server.logWarningMessage(msg);
			throw new InvalidArgumentException(LogUtils.formatMessage(e, msg));

		} catch (Throwable e) {
			String msg = "Erro na submissão do comando pelo usuário " + this.userId;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
			
		} finally {
			// Runs on every path, including when initZalvoZaAccess itself threw.
			OpenBusService.getInstance().finishZalvoZaAccess();
		}
	}

	/**
	 * Creates one tie and reference per session object; later calls return the cached reference.
	 */
	public JobSession corbaObjectReference()
			throws OperationFailureException, ServantNotActive, WrongPolicy {
		POA poa = OpenBusService.getInstance().getRootPOA();

		// ref é transient; a referência CORBA é criada sob demanda
		if (this.ref == null) {
			JobSessionPOATie tie = new JobSessionPOATie(this, poa);
			org.omg.CORBA.Object obj = poa.servant_to_reference(tie);

			this.ref = JobSessionHelper.narrow(obj);
		}

		return this.ref;
	}

	public synchronized JobArray runBulkJobs(JobTemplate jobTemplate, int beginIndex, int endIndex,
			int step, int maxParallel) throws DeniedByDrmsException,
			InvalidArgumentException, InternalException {
		Server.logFineMessage("OpenDreamsSession: runBulkJobs (" + beginIndex + ", "
				+ endIndex + ", " + step + ")");

		// Placeholder for log messages if initZalvoZaAccess fails before the caller is known.
		// Unlike runJob, this method leaves the session's userId field unchanged.
		String userId = "indefinido";

		try {
			/*
			 * This authentication is important to set up the "caller" of the
			 * CORBA call.
			 */
			userId = OpenBusService.getInstance().initZalvoZaAccess();
			SessionManager.checkUser(userId);

			if (!(jobTemplate instanceof OpenDreamsJobTemplate)) {
				throw new InvalidJobTemplateException("Não foi possível executar o JobTemplate recebido");
			}

			OpenDreamsJobTemplate jt = (OpenDreamsJobTemplate) jobTemplate;
			OpenDreamsJobArray jobArray = new OpenDreamsJobArray(this.sessionName, userId, jt);

			jobArray.execute(userId, beginIndex, endIndex, step);

			// The array's jobs are also added to jobs, so getJobs and the session listener treat
			// them like jobs submitted by runJob. Each of the two calls saves its own map.
			this.jobArrays.put(jobArray.jobArrayId(), jobArray);
			this.jobs.putAll(jobArray.jobsMap());
			
			return jobArray.corbaObjectReference();
		
		} catch (DeniedByDrmsException e) {
			String msg = "Falha na submissão do comando pelo usuário  " + userId + ": "
					+ e.message;
			Server.logWarningMessage(msg);
			throw e;
			
		} catch (InvalidJobTemplateException e) {
			String msg = "Falha na submissão do comando pelo usuário " + userId + ": "
					+ e.getMessage();
			Server.logWarningMessage(msg);
			throw new InvalidArgumentException(LogUtils.formatMessage(e, msg));
			
		} catch (InvalidArgumentException e) {
			String msg = "Falha na submissão do comando pelo usuário " + userId + ": "
					+ e.message;
			Server.logWarningMessage(msg);
			throw e;

		} catch (Throwable e) {
			String msg = "Erro na submissão do comando pelo usuário " + userId;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
			
		} finally {
			OpenBusService.getInstance().finishZalvoZaAccess();
		}
	}

	/**
	 * Operação não suportada.
	 * 
	 * @throws tecgraf.openbus.DRMAA.v2_0.UnsupportedOperationException
	 *             sempre.
	 */
	public Job waitAnyStarted(Job[] jobs, long timeout)
			throws tecgraf.openbus.DRMAA.v2_0.UnsupportedOperationException {
		throw new tecgraf.openbus.DRMAA.v2_0.UnsupportedOperationException("Operação não suportada.");
	}

	
	/**
	 * Espera, por no máximo <code>timeout</code> segundos, até que qualquer
	 * um dos jobs em <code>jobs</code> tenha encerrado a execução.
	 * 
	 * @param jobs
	 *            jobs a serem aguardados
	 * @param timeout
	 *            segundos de tempo de espera
	 * @return referência ao job que terminou
	 * @throws TimeoutException
	 *             Nenhum job entrou no estado terminado dentro do período
	 *             fornecido.
	 * @throws DeniedByDrmsException
	 *             Falha de autenticação do usuário.
	 * @throws InternalException
	 *             Erro interno da implementação
	 */
	@Override
	public Job waitAnyTerminated(Job[] jobs, long timeout) throws TimeoutException,
			DeniedByDrmsException, InternalException {

		Server.logFineMessage("OpenDreamsJobSession: waitAnyTerminated");

		try {

			/*
			 * This authentication is important to set up the "caller" of the
			 * CORBA call.
			 */
			this.userId = OpenBusService.getInstance().initZalvoZaAccess();
			SessionManager.checkUser(this.userId);

			// The queue keeps every termination notified after this registration until poll() takes
			// the first one.
			LinkedBlockingQueue<OpenDreamsJob> anyTerminatedJob = new LinkedBlockingQueue<OpenDreamsJob>();
			Serializable listenerId = setOnJobTerminateListener(jobs, anyTerminatedJob);
			// A job that finished before the registration ends the wait too.
			for (Job job : jobs) {
				OpenDreamsJob listened = this.jobs.get(job.jobId());
				if (listened != null && (listened.getInfo().jobState == JobState.DONE || listened.getInfo().jobState == JobState.FAILED))
					anyTerminatedJob.offer(listened);
			}
			// timeout is in seconds. poll returns null when it elapses; TIMEOUT_WAIT_FOREVER waits
			// until a job ends.
			OpenDreamsJob terminated = timeout == TIMEOUT_WAIT_FOREVER ? anyTerminatedJob.take()
					: anyTerminatedJob.poll(timeout, TimeUnit.SECONDS);

			// The listener is removed before the null check so it does not outlive a timed-out
			// wait.
			MessageService.getInstance().clearServerMessageListener(listenerId);

			if (terminated == null) {
				throw new TimeoutException("Nenhum job terminou dentro do timeout especificado.");
			}
			
			return terminated.corbaObjectReference();

		} catch (DeniedByDrmsException e) {
			e.printStackTrace();
			String msg = "Erro de autenticação no ZALVOZA do usuário " + this.userId;
			Server.logSevereMessage(msg, e);
			throw e;

		} catch (TimeoutException e) {
			e.printStackTrace();
			String msg = "Timeout excedido na espera por finalização de jobs " + this.userId;
			Server.logSevereMessage(msg, e);
			throw e;

		} catch (InterruptedException e) {
			e.printStackTrace();
			String msg = "Erro na espera por finalização de jobs " + this.userId;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));

		} catch (Throwable e) {
			String msg = "Erro na espera por finalização de jobs " + this.userId;
			Server.logSevereMessage(msg, e);
			throw new InternalException(LogUtils.formatMessage(e, msg));
			
		} finally {
			OpenBusService.getInstance().finishZalvoZaAccess();
		}
	}

	/**
	 * Define um {@link IMessageListener} para ser acionado na finalização de
	 * algum dos jobs indicados pelo vetor de jobs
	 * {@link Job }.
	 * 
	 * @param jobsToListen
	 *            vetor com os jobs a serem escutados
	 * @param anyTerminatedJob
	 *            retorno que identifica o job que terminou
	 * @return um identificador do escutador para que esse, eventualmente, possa
	 *         ser cancelado
	 */
	private Serializable setOnJobTerminateListener(
			Job[] jobsToListen, 
			final LinkedBlockingQueue<OpenDreamsJob> anyTerminatedJob) {
		
		final ArrayList<String> jobIdsToListen = new ArrayList<String>();
		for (Job job : jobsToListen) {
			jobIdsToListen.add(job.jobId());
		}
		
		return MessageService.getInstance().setServerMessageListener(
				new IMessageListener() {
					@Override
					public void onMessagesReceived(Message... messages) throws Exception {
						for (Message message : messages) {
							CommandNotification notification = (CommandNotification) message.getBody();
							String cmdId = (String) notification.getCommandId();
							if (jobIdsToListen.contains(cmdId)) {
								// jobs here is the session's map, not the method parameter; the
								// job is looked up by its command id.
								anyTerminatedJob.offer(jobs.get(cmdId));
							}
						}
					}
				},
				new BodyTypeFilter(CommandNotification.class));
	}

	/**
	 * Waits for a runJob or runBulkJobs under way: its jobs may end before it stores them.
	 */
	private synchronized boolean containsJob(String jobId) {
		return this.jobs.containsKey(jobId);
	}

	/**
	 * Session-wide listener. It receives the server's command notifications and finishes only
	 * those whose id is a job of this session.
	 */
	private Serializable setSessionOnJobTerminateListener() {
		return MessageService.getInstance().setServerMessageListener(
				new IMessageListener() {
					@Override
					public void onMessagesReceived(Message... messages) throws Exception {
						for (Message message : messages) {
							CommandNotification notification = (CommandNotification) message.getBody();
							String cmdId = (String) notification.getCommandId();
							System.out.println(sessionName+" onSessionJobTerminateListener: onMessageReceived "+cmdId);
							try {
								// onFinish runs under the session's userId. The id is cleared in
								// finally so the notifying thread does not keep it.
								Service.setUserId(userId);
								if (containsJob(cmdId)) {
									System.out.println("Finishing job " + cmdId + " of user " + userId + " of session "+ sessionName);
									jobs.get(cmdId).onFinish(userId, notification);
									jobs.save();
									jobArrays.save();
								} else {
									System.out.println("Job " + cmdId + " of user " + userId + " don't belong to session "+ sessionName);
								}
							} catch (Exception e) {
								Server.logSevereMessage("Erro ao finalizar o comando " + cmdId, e);
							} finally {
								Service.setUserId(null);
							}
						}
					}
				},
				new BodyTypeFilter(CommandNotification.class));	}
}
