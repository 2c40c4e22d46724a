package com.renrilin.ticktokofflinemusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A playlist: its metadata and its tracks. It is stored as a JSON file with the fields below,
 * "savedAt" (ms since the epoch) and "tracks" [{"path", "title", "description", "type"}].
 */
final class Playlist {
	public String id, name, description, category, version, language;
	/**
	 * Empty until the playlist is expanded.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Loads a playlist from a file, or saves one to a file. The managers set loadState to
	 * CANCELLED from the main thread to cancel a load.
	 */
	static final class PlaylistLoader {
		enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile LoadState loadState = LoadState.IDLE;
		/**
		 * The time stored in the last file loaded or saved, in ms since the epoch.
		 */
		long savedAt;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file from the app's private files, where save writes, or else from the
		 * app's assets.
		 * @throws java.io.FileNotFoundException if it is in neither
		 * @throws IOException if it cannot be read or parsed
		 */
		void load(final Context context, final String filename) throws IOException {
			loadState = LoadState.LOADING;
			try {
				final File file = new File(context.getFilesDir(), filename);
				final JSONObject json = new JSONObject(read(file.exists() ? new FileInputStream(file) : context.getAssets().open(filename)));
				final Playlist result = new Playlist();
				result.id = json.getString("id");
				result.name = json.optString("name", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.version = json.optString("version", null);
				result.language = json.optString("language", null);
				final JSONArray tracks = json.optJSONArray("tracks");
				for (int i = 0; tracks != null && i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.optString("title", null), track.getString("path"),
							track.optString("description", null), track.optString("type", null)));
				}
				savedAt = json.getLong("savedAt");
				playlist = result;
			} catch (JSONException ex) {
				end(LoadState.FAILED);
				throw new IOException(ex);
			} catch (IOException ex) {
				end(LoadState.FAILED);
				throw ex;
			}
			end(LoadState.DONE);
		}

		/**
		 * Writes the playlist to the named file in the app's private files, stamped with the
		 * current time.
		 */
		void save(final Context context, final String filename) throws IOException {
			loadState = LoadState.SAVING;
			try {
				savedAt = System.currentTimeMillis();
				final JSONArray tracks = new JSONArray();
				for (final AudioItem track : playlist.tracks) {
					tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("category", playlist.category)
						.put("version", playlist.version).put("language", playlist.language)
						.put("savedAt", savedAt).put("tracks", tracks);
				final OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException ex) {
				end(LoadState.FAILED);
				throw new IOException(ex);
			} catch (IOException ex) {
				end(LoadState.FAILED);
				throw ex;
			}
			end(LoadState.DONE);
		}

		/**
		 * @return the playlist last loaded, or the one given to the constructor
		 */
		Playlist getPlaylist(final Context context) {
			return playlist;
		}

		boolean isLoading() {
			return loadState == LoadState.LOADING;
		}

		boolean isSaving() {
			return loadState == LoadState.SAVING;
		}

		boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return loadState == LoadState.FAILED;
		}

		/**
		 * Ends a load or save, unless it was cancelled meanwhile.
		 */
		private void end(final LoadState state) {
			if (loadState != LoadState.CANCELLED) {
				loadState = state;
			}
		}

		private static String read(final InputStream in) throws IOException {
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Builds a playlist's tracks from parallel arrays. cancel may be called from another thread.
	 */
	static final class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		String description, category, version, language;
		private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
		private final Playlist playlist = new Playlist();

		PlaylistExpander(final String id, final String name) {
			playlist.id = id;
			playlist.name = name;
		}

		/**
		 * Makes one track per entry of files, with the title, description and type at the same
		 * index, and the metadata fields set on this expander. The four arrays must be of the same
		 * length. A cancel stops it between tracks.
		 */
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			final int count = files.length;
			final boolean valid = titles.length == count && descriptions.length == count && trackTypes.length == count;
			state.compareAndSet(State.PENDING, valid ? State.RUNNING : State.FAILED);
			playlist.description = description;
			playlist.category = category;
			playlist.version = version;
			playlist.language = language;
			for (int i = 0; i < count && state.get() == State.RUNNING; i++) {
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			state.compareAndSet(State.RUNNING, State.DONE);
			return this;
		}

		/**
		 * @return the expanded playlist, or null if the expansion failed or was cancelled
		 */
		Playlist toPlaylist() {
			return state.get() == State.DONE ? playlist : null;
		}

		boolean isRunning() {
			return state.get() == State.RUNNING;
		}

		boolean isPending() {
			return state.get() == State.PENDING;
		}

		boolean isCancelled() {
			return state.get() == State.CANCELLED;
		}

		void cancel() {
			state.set(State.CANCELLED);
		}
	}
}
