/*
 * Two singleton key-value caches sit behind one abstract API. One keeps soft references in memory.
 * The other writes each value with Java serialization to its own file in the app cache directory,
 * named by the key with special characters replaced. A daemon thread started by the persistent
 * store deletes files older than an hour. When the folder reaches the quota, it also drops the
 * older half of the tracked files, then sleeps two minutes. Both stores are built when the class
 * initializes, so ContextUtil is asked for the cache directory at that point.
 */
package com.cn.melrovik.video;

import com.cn.melrovik.common.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public abstract class CacheStore {
	private static final InMemoryCacheStore inMemoryCacheStore = new InMemoryCacheStore();
	private static final PersistentCacheStore persistentCacheStore = new PersistentCacheStore();

	public static CacheStore persistentStore() {
		return persistentCacheStore;
	}

	public static CacheStore inMemoryStore() {
		return inMemoryCacheStore;
	}

	public abstract <T> T get(String key);

	public abstract <T> T get(String key, T defaultObject);

	public abstract <T> void put(String key, T object);

	public abstract boolean exists(String key);

	public abstract void remove(String key);

	private static class InMemoryCacheStore extends CacheStore {
		private final ConcurrentHashMap<String, SoftReference<?>> cache = new ConcurrentHashMap<String, SoftReference<?>>();

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String key) {
			// The cast is unchecked, so asking for the wrong T fails with ClassCastException where
			// the caller uses the result.
			SoftReference<T> ref = (SoftReference<T>) cache.get(key);
			// Null is returned both for absent keys and for values the garbage collector cleared.
			return ref != null ? ref.get() : null;
		}

		@Override
		public <T> T get(String key, T defaultObject) {
			T object = get(key);
			if (object == null) {
				// On a miss the default is also stored, so later gets return it until it is
				// collected.
				put(key, defaultObject);
			} else {
				defaultObject = object;
			}
			return defaultObject;
		}

		@Override
		public <T> void put(String key, T object) {
			cache.put(key, new SoftReference<T>(object));
		}

		@Override
		public void remove(String key) {
			cache.remove(key);
		}

		@Override
		public boolean exists(String key) {
			// This only checks the key, so it stays true after the referent is cleared.
			return cache.containsKey(key);
		}

	}

	private static class PersistentCacheStore extends CacheStore {
		/**
		 * 2 * 1024 * 1024 is 2097152 bytes.
		 */
		private static final int ROM_QUOTA = 2 * 1024 * 1024; // 2M
		private static final long EXPIRATION_TIME = 60 * 60 * 1000; // 1小时
		private static final long CLEANING_INTERVAL = 2 * 60 * 1000; // 两分钟清理一次
		private File cacheRoot;
		static final Object lruLock = new Object();
		/**
		 * Holds absolute paths from least to most recently used. It starts empty, so files from
		 * earlier runs join it only when read through get.
		 */
		LinkedList<String> lru;
		private final Pattern pattern;

		public PersistentCacheStore() {
			final File cacheRoot = ContextUtil.getInstance().getCacheDir();
			this.cacheRoot = cacheRoot;
			lru = new LinkedList<String>();
			pattern = Pattern
					.compile(":|/|\\$|\\?|=|\\!|\\*|%|#|@|\\(|\\)|\\+|,|\\{|\\}");
			Thread cacheMaintenanceThread = new Thread() {
				@Override
				public void run() {
					// noinspection InfiniteLoopStatement
					for (;;) {
						File[] currentFiles = cacheRoot.listFiles();
						// A null listing, when the directory is missing or unreadable, ends the
						// thread for good.
						if (currentFiles == null) {
							break;
						}
						Date now = new Date();
						for (int index = currentFiles.length - 1; index >= 0; --index) {
							File file = currentFiles[index];
							// Age counts from the last write by put, because get does not touch
							// the file's time.
							if (now.getTime() - file.lastModified() >= EXPIRATION_TIME) {
								if (!file.delete()) {
									file.deleteOnExit();
								}
								synchronized (lruLock) {
									lru.remove(file.getAbsolutePath());
								}
							}
						}

						currentFiles = cacheRoot.listFiles();
						if (currentFiles == null) {
							break;
						}
						long folderSize = 0;
						for (int i = 0; i < currentFiles.length; ++i) {
							// Only the sizes of the directory's direct entries are added up.
							folderSize += currentFiles[i].length();
						}

						if (folderSize >= ROM_QUOTA) {
							LinkedList<String> lru = PersistentCacheStore.this.lru;
							// Held for the whole pass, as get, put and remove change the list.
							synchronized (lruLock) {
								// N is fixed before the loop. With 7 tracked paths the 3 oldest
								// go, and with 0 or 1 none go, even above quota.
								for (int i = 0, size = lru.size(), N = size / 2; i < N; ++i) {

									File file = new File(lru.getFirst());
									if (!file.delete()) {
										file.deleteOnExit();
									}
									lru.removeFirst();
								}
							}
						}
						try {
							// An interrupt only cuts the sleep short and starts the next pass.
							Thread.sleep(CLEANING_INTERVAL);
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}
			};
			cacheMaintenanceThread.setDaemon(true);
			cacheMaintenanceThread.start();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String key) {
			// Keys differing only in escaped characters, such as a/b and a:b, map to the same file
			// a_b and share one entry.
			File file = new File(cacheRoot, escapeFileName(key));
			if (!file.exists()) {
				return null;
			}
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				T object = (T) ois.readObject();
				String filePath = file.getAbsolutePath();
				synchronized (lruLock) {
					// Moving the path to the tail marks it as most recently used.
					lru.remove(filePath);
					lru.addLast(filePath);
				}
				return object;
			} catch (FileNotFoundException e) {
			} catch (StreamCorruptedException e) {
				// Unreadable files are deleted so later gets don't retry them. FileNotFound and
				// ClassNotFound return null and keep the file.
				remove(key);
			} catch (IOException e) {
				remove(key);
			} catch (ClassNotFoundException e) {
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						// ignore
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			return null;
		}

		@Override
		public <T> T get(String key, T defaultObject) {
			// Unlike the in-memory store, a miss here does not store the default.
			T object = get(key);
			return object != null ? object : defaultObject;
		}

		@Override
		public <T> void put(String key, T object) {
			final File file = new File(cacheRoot, escapeFileName(key));

			boolean existed;
			try {
				// createNewFile returns false when the file already exists, so only new files are
				// added to lru. An IOException is treated as existing, so that file is not
				// tracked.
				existed = !file.createNewFile();
			} catch (IOException e) {
				existed = true;
			}
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// Opening the stream truncates the old contents. A failed write leaves a partial
				// file, which a later get removes as unreadable.
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
				if (!existed) {
					synchronized (lruLock) {
						if (!existed) {
							lru.addLast(file.getAbsolutePath());
						}
					}
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}

		@Override
		public void remove(String key) {
			File file = new File(cacheRoot, escapeFileName(key));
			// lru is only updated when a file was there to delete.
			if (file.exists()) {
				if (!file.delete()) {
					file.deleteOnExit();
				}
				synchronized (lruLock) {
					lru.remove(file.getAbsolutePath());
				}
			}
		}

		@Override
		public boolean exists(String key) {
			File file = new File(cacheRoot, escapeFileName(key));
			return file.exists();
		}

		private String escapeFileName(String key) {
			// Every listed character becomes an underscore, so v/a:b?c=1 becomes v_a_b_c_1.
			return pattern.matcher(key).replaceAll("_");
		}
	}
}
