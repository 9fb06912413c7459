package com.RaltaTro.Megadede.Downloader.bizs;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.RaltaTro.Megadede.Downloader.DownloadStarter;
import com.RaltaTro.Megadede.Downloader.listener.DownloadListener;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.network.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads the resolved file of a video into a folder. The file is fetched in byte ranges side by
 * side (HTTP Range requests), and at most maxTasks downloads run at once; the others wait in the
 * order they came. Downloads are keyed by the video's play url, the key that DownService
 * broadcasts and VideoDatabase stores. The entry and its unfinished parts are saved through
 * DownloadRepository, so a download started again resumes from the bytes already written.
 */
public final class DownloadManager {
	private static final String TAG = "Downloader";
	/** Most parts of one download, fetched side by side. */
	private static final int MAX_PARTS = 3;
	/** Smallest part; a smaller file comes in fewer parts. */
	private static final long MIN_PART_SIZE = 512 * 1024;
	private static final int BUFFER_SIZE = 16 * 1024;
	/** A part is saved after this many new bytes. */
	private static final long SAVE_BYTES = 256 * 1024;
	/** Least time between two progress reports, in ms. */
	private static final long REPORT_INTERVAL = 500;
	private static final int MAX_REDIRECTS = 5;
	/** onError codes besides the HTTP status of a refused request. */
	private static final int ERROR_IO = -1;
	private static final int ERROR_RUNNING = -2;
	/** onStopped code of a download removed by removeDownload. */
	private static final int STOPPED_BY_USER = 0;
	
	private static DownloadManager instance;
	private final Context context;
	private final DownloadRepository repository;
	private final LinkedHashMap< String, DownloadEntry > downloads;
	private final LinkedHashMap< String, Task > running = new LinkedHashMap<>();
	private final LinkedList< Task > waiting = new LinkedList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, TAG);
		thread.setDaemon(true);
		return thread;
	});
	private int maxTasks = 1;
	
	private DownloadManager(Context context) {
		this.context = context;
		repository = DownloadRepository.getInstance(context);
		downloads = repository.getAllDownloads();
		for (DownloadEntry entry : downloads.values())
			entry.file = new File(entry.destinationPath, entry.fileName);
	}
	
	/**
	 * The one instance, on the application context; the saved downloads are loaded on the first
	 * call.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) instance = new DownloadManager(context.getApplicationContext());
		return instance;
	}
	
	public DownloadManager setMaxTasks(int maxTasks) {
		synchronized (this) {
			this.maxTasks = maxTasks;
		}
		startWaiting();
		return this;
	}
	
	/**
	 * A copy of the map of downloads, keyed by url, oldest first; the entries are the live ones,
	 * whose progress and totalSize the running downloads update.
	 */
	public synchronized LinkedHashMap< String, DownloadEntry > getDownloads() {
		return new LinkedHashMap<>(downloads);
	}
	
	/**
	 * Downloads video.getFileUrl() into dirPath, keyed by video.getPlayUrl(). headers null takes the
	 * video's headers, or else the ones saved with the download. A saved unfinished download of the
	 * same url resumes into its own file; a finished one is downloaded again. A download already
	 * running or waiting is not started twice: the listener gets onError.
	 */
	public void start(Video video, String dirPath, List< Header > headers, DownloadListener listener) {
		String url = video.getPlayUrl();
		Task task = null;
		synchronized (this) {
			if (!isActive(url)) {
				DownloadEntry entry = downloads.get(url);
				if (entry == null || entry.finished) {
					if (entry == null) entry = new DownloadEntry();
					entry.url = url;
					entry.destinationPath = dirPath;
					entry.fileName = fileNameFor(video);
					entry.finished = false;
					entry.totalSize = 0;
					entry.progress = 0;
					repository.deleteParts(url);
					downloads.put(url, entry);
				}
				entry.title = video.getDisplayTitle();
				entry.paused = false;
				entry.failed = false;
				if (headers == null) headers = headersOf(video);
				if (headers != null) entry.headers = headers;
				entry.listener = listener;
				entry.file = new File(entry.destinationPath, entry.fileName);
				repository.saveDownload(entry);
				task = new Task(entry, video.getFileUrl());
				waiting.add(task);
			}
		}
		if (task == null) {
			listener.onError(ERROR_RUNNING, "Ya se está descargando " + url);
			return;
		}
		startWaiting();
	}
	
	/**
	 * Stops the download if it runs or waits (its listener gets onStopped), and deletes its entry,
	 * its parts, its row in VideoDatabase and, when unfinished, its partial file.
	 */
	public void removeDownload(String url) {
		DownloadEntry entry;
		Task task;
		Task queued;
		synchronized (this) {
			entry = downloads.remove(url);
			task = running.get(url);
			queued = findWaiting(url);
			if (queued != null) waiting.remove(queued);
			// A running download deletes its own records once its parts have stopped writing.
			if (task != null) task.stop();
		}
		if (task == null) deleteRecords(url, entry);
		VideoDatabase.getInstance(context).deleteVideo(url);
		if (entry != null && entry.listener != null && (task != null || queued != null))
			entry.listener.onStopped(STOPPED_BY_USER);
	}
	
	/**
	 * Starts again, through DownService, every saved download that is neither finished, failed
	 * nor running, with the video that VideoDatabase keeps under its url.
	 */
	public void restartPending() {
		List< String > pending = new ArrayList<>();
		synchronized (this) {
			for (DownloadEntry entry : downloads.values())
				if (!entry.finished && !entry.failed && !isActive(entry.url)) pending.add(entry.url);
		}
		VideoDatabase videos = VideoDatabase.getInstance(context);
		for (String url : pending) {
			Video video = videos.findVideoByUrl(url);
			if (video != null) DownloadStarter.start(context, video);
		}
	}
	
	private boolean isActive(String url) {
		return running.containsKey(url) || findWaiting(url) != null;
	}
	
	private Task findWaiting(String url) {
		for (Task task : waiting)
			if (task.entry.url.equals(url)) return task;
		return null;
	}
	
	private void startWaiting() {
		List< Task > ready = new ArrayList<>();
		synchronized (this) {
			while (running.size() < maxTasks && !waiting.isEmpty()) {
				Task task = waiting.removeFirst();
				running.put(task.entry.url, task);
				ready.add(task);
			}
		}
		for (Task task : ready) executor.execute(task);
	}
	
	private void taskEnded(Task task) {
		synchronized (this) {
			running.remove(task.entry.url);
		}
		startWaiting();
	}
	
	private void deleteRecords(String url, DownloadEntry entry) {
		repository.removeDownloadByUrl(url);
		repository.deleteParts(url);
		if (entry != null && !entry.finished && entry.file != null && entry.file.exists() && !entry.file.delete())
			log("Could not delete " + entry.file);
	}
	
	/**
	 * The display title with the characters that file systems refuse replaced, plus the
	 * extension of the file url (".mp4" when it has none).
	 */
	private static String fileNameFor(Video video) {
		String name = video.getDisplayTitle().replaceAll("[\\\\/:*?\"<>|]", "_").trim();
		if (name.isEmpty()) name = "video";
		String extension = ".mp4";
		String last = Uri.parse(video.getFileUrl()).getLastPathSegment();
		if (last != null && last.matches(".*\\.[A-Za-z0-9]{2,4}")) extension = last.substring(last.lastIndexOf('.'));
		return name + extension;
	}
	
	private static List< Header > headersOf(Video video) {
		if (video.getHeaders() == null) return null;
		List< Header > headers = new ArrayList<>();
		for (Map.Entry< String, String > header : video.getHeaders().entrySet())
			headers.add(new Header(header.getKey(), header.getValue()));
		return headers;
	}
	
	private static void log(String message) {
		if (DownloadConfig.enabled) Log.d(TAG, message);
	}
	
	/**
	 * One download: asks for the size with "Range: bytes=0-0", splits the file into parts (or takes
	 * the saved ones), fetches the parts side by side into the file and reports to the entry's
	 * listener.
	 */
	private final class Task implements Runnable {
		final DownloadEntry entry;
		final String fileUrl;
		final DownloadListener listener;
		final List< HttpURLConnection > connections = new ArrayList<>();
		final AtomicLong downloaded = new AtomicLong();
		/** Set by removeDownload. */
		volatile boolean stopped;
		/** Set when a part fails, so the other parts stop too. */
		volatile boolean aborted;
		volatile int httpStatus;
		long lastReport;
		
		Task(DownloadEntry entry, String fileUrl) {
			this.entry = entry;
			this.fileUrl = fileUrl;
			this.listener = entry.listener;
		}
		
		/**
		 * The last report comes after the download has left the running ones, so the listener can
		 * start it again.
		 */
		@Override
		public void run() {
			Runnable report = null;
			try {
				listener.onStart();
				download();
				if (!stopped) report = finish();
			} catch (DLException e) {
				if (!stopped) report = fail(true, httpStatus, e.getMessage());
			} catch (IOException e) {
				if (!stopped) report = fail(false, ERROR_IO, String.valueOf(e.getMessage()));
			} finally {
				if (stopped) deleteRecords(entry.url, entry);
				taskEnded(this);
			}
			if (report != null) report.run();
		}
		
		void stop() {
			stopped = true;
			disconnectAll();
		}
		
		private void download() throws IOException, DLException {
			long total;
			boolean ranged;
			HttpURLConnection probe = open(0, 0);
			try {
				int code = probe.getResponseCode();
				if (code == HttpURLConnection.HTTP_PARTIAL) {
					total = totalOf(probe.getHeaderField("Content-Range"));
				} else if (code == HttpURLConnection.HTTP_OK) {
					total = lengthOf(probe);
				} else {
					throw refused(code);
				}
				// Parts need the size; without it the file comes in one plain request.
				ranged = code == HttpURLConnection.HTTP_PARTIAL && total > 0;
				if (probe.getContentType() != null) entry.mimeType = probe.getContentType();
			} finally {
				close(probe);
			}
			
			List< DownloadPart > parts = repository.getParts(entry.url);
			boolean resume = ranged && total == entry.totalSize && !parts.isEmpty()
					&& entry.file.length() == total;
			if (!resume) {
				repository.deleteParts(entry.url);
				parts = split(total, ranged);
				File dir = new File(entry.destinationPath);
				if (!dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear " + dir);
				RandomAccessFile file = new RandomAccessFile(entry.file, "rw");
				try {
					file.setLength(Math.max(total, 0));
				} finally {
					file.close();
				}
				for (DownloadPart part : parts) repository.savePart(part);
			}
			synchronized (entry) {
				entry.parts.clear();
			}
			long done = Math.max(total, 0);
			for (DownloadPart part : parts) {
				entry.addPart(part);
				done -= part.end + 1 - part.start - part.downloaded;
			}
			downloaded.set(resume ? done : 0);
			entry.totalSize = (int) Math.max(total, 0);
			entry.progress = (int) downloaded.get();
			repository.saveDownload(entry);
			log((resume ? "Resuming " : "Starting ") + entry.url + " from " + fileUrl + " in " + parts.size() + " parts");
			listener.onInfo(entry.url, entry.fileName, entry.totalSize);
			listener.onProgress(entry.progress);
			
			List< Future< ? > > futures = new ArrayList<>();
			for (final DownloadPart part : parts)
				futures.add(executor.submit(() -> {
					fetchPart(part, ranged);
					return null;
				}));
			Throwable failure = null;
			for (Future< ? > future : futures) {
				try {
					future.get();
				} catch (ExecutionException e) {
					if (failure == null) failure = e.getCause();
				} catch (InterruptedException e) {
					if (failure == null) failure = new IOException("Interrumpida");
				}
			}
			if (failure instanceof DLException) throw (DLException) failure;
			if (failure instanceof IOException) throw (IOException) failure;
			if (failure != null) throw new IOException(failure);
		}
		
		/**
		 * Up to MAX_PARTS parts of at least MIN_PART_SIZE bytes; one part from 0 to the end when
		 * the server gives no ranges.
		 */
		private List< DownloadPart > split(long total, boolean ranged) {
			List< DownloadPart > parts = new ArrayList<>();
			if (!ranged) {
				parts.add(new DownloadPart(entry.url, 0, 0, -1, 0));
				return parts;
			}
			int count = (int) Math.max(1, Math.min(MAX_PARTS, total / MIN_PART_SIZE));
			long size = total / count;
			for (int i = 0; i < count; i++) {
				long start = i * size;
				long end = i == count - 1 ? total - 1 : start + size - 1;
				parts.add(new DownloadPart(entry.url, i, start, end, 0));
			}
			return parts;
		}
		
		private void fetchPart(DownloadPart part, boolean ranged) throws IOException, DLException {
			try {
				if (!part.isComplete()) {
					long from = part.start + part.downloaded;
					HttpURLConnection connection = ranged ? open(from, part.end) : open(-1, -1);
					RandomAccessFile out = null;
					try {
						int code = connection.getResponseCode();
						if (code != (ranged ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK))
							throw refused(code);
						InputStream in = connection.getInputStream();
						out = new RandomAccessFile(entry.file, "rw");
						out.seek(from);
						byte[] buffer = new byte[BUFFER_SIZE];
						long unsaved = 0;
						while (!stopped && !aborted) {
							int max = part.end < 0 ? buffer.length
									: (int) Math.min(buffer.length, part.end + 1 - part.start - part.downloaded);
							int read = max == 0 ? -1 : in.read(buffer, 0, max);
							if (read == -1) break;
							out.write(buffer, 0, read);
							part.downloaded += read;
							unsaved += read;
							if (unsaved >= SAVE_BYTES) {
								repository.savePart(part);
								unsaved = 0;
							}
							progressed(read);
						}
					} finally {
						if (out != null) out.close();
						close(connection);
					}
					if (stopped || aborted) {
						if (!stopped) repository.savePart(part);
						return;
					}
					if (part.end >= 0 && !part.isComplete())
						throw new IOException("Conexión cerrada en el byte " + (part.start + part.downloaded));
				}
				repository.removePart(part);
				entry.removePart(part);
			} catch (IOException | DLException e) {
				if (stopped) return;
				repository.savePart(part);
				if (aborted) return;
				aborted = true;
				disconnectAll();
				throw e;
			}
		}
		
		/**
		 * GET of the file url through HttpRequest.route with the entry's headers, plus "Range:
		 * bytes=from-to" when from >= 0. Redirects are followed here, each Location read against
		 * the address asked for and routed again.
		 */
		private HttpURLConnection open(long from, long to) throws IOException, DLException {
			String address = fileUrl;
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(HttpRequest.route(address)).openConnection();
				synchronized (connections) {
					if (stopped || aborted) throw new IOException("Descarga detenida");
					connections.add(connection);
				}
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(15 * 1000);
				connection.setReadTimeout(30 * 1000);
				if (entry.headers != null)
					for (Header header : entry.headers) connection.setRequestProperty(header.name, header.value);
				if (from >= 0) connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (code < 300 || code >= 400 || location == null) return connection;
				close(connection);
				address = new URL(new URL(address), location).toString();
			}
			throw new DLException("Demasiadas redirecciones: " + fileUrl);
		}
		
		private DLException refused(int code) {
			httpStatus = code;
			return new DLException("HTTP " + code + ": " + fileUrl);
		}
		
		private void close(HttpURLConnection connection) {
			connection.disconnect();
			synchronized (connections) {
				connections.remove(connection);
			}
		}
		
		private void disconnectAll() {
			synchronized (connections) {
				for (HttpURLConnection connection : connections) connection.disconnect();
			}
		}
		
		private void progressed(int bytes) {
			long done = downloaded.addAndGet(bytes);
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (now - lastReport < REPORT_INTERVAL) return;
				lastReport = now;
				entry.progress = (int) done;
				repository.saveDownload(entry);
				listener.onProgress((int) done);
			}
		}
		
		private Runnable finish() {
			final int done = (int) downloaded.get();
			entry.progress = done;
			if (entry.totalSize == 0) entry.totalSize = done;
			entry.finished = true;
			repository.saveDownload(entry);
			repository.deleteParts(entry.url);
			log("Finished " + entry.url + " into " + entry.file);
			return () -> {
				listener.onProgress(done);
				listener.onFinished(entry.file);
			};
		}
		
		/**
		 * A refused request marks the download failed; a broken connection marks it paused, to be
		 * resumed by restartPending.
		 */
		private Runnable fail(boolean refused, int code, String message) {
			entry.progress = (int) downloaded.get();
			entry.failed = refused;
			entry.paused = !refused;
			repository.saveDownload(entry);
			log("Error " + code + " in " + entry.url + ": " + message);
			return () -> listener.onError(code, message);
		}
	}
	
	/**
	 * Total of "Content-Range: bytes 0-0/TOTAL"; -1 when missing or "*".
	 */
	private static long totalOf(String contentRange) {
		if (contentRange == null || contentRange.indexOf('/') < 0) return -1;
		try {
			return Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	private static long lengthOf(HttpURLConnection connection) {
		try {
			return Long.parseLong(connection.getHeaderField("Content-Length"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
