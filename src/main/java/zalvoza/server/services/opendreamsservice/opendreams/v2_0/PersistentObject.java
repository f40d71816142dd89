package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/**
 * An object kept, by Java serialization, in a file: the file is loaded when there is one, else a
 * new T is made. The object itself is not part of this one's serialized form, only its path.
 */
public class PersistentObject<T> implements Serializable {

	private String path;
	/**
	 * Transient: after this wrapper is deserialized, object is null, since the loading constructor
	 * is not run.
	 */
	private transient T object;

	public PersistentObject(String path, Class<T> type) {
		this.path = path;
		File file = new File(path);
		try {
			// An existing file must hold a serialized T, else the cast throws ClassCastException.
			if (file.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
					this.object = type.cast(in.readObject());
				}
			} else {
				// With no file, T needs a no-argument constructor.
				this.object = type.getDeclaredConstructor().newInstance();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the path of the file named name in the folder dir of zalvoza.data.dir.
	 */
	public static String generatePath(String dir, String name) {
		// E.g. generatePath("sessions", "sessions") gives data/sessions/sessions when
		// zalvoza.data.dir is unset.
		return Paths.get(System.getProperty("zalvoza.data.dir", "data"), dir, name).toString();
	}

	public T get() {
		return object;
	}

	public synchronized void save() {
		File file = new File(path);
		// The path always has a parent when it comes from generatePath; missing folders are
		// created.
		file.getParentFile().mkdirs();
		// Writes the whole object each time, replacing the file's contents.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
