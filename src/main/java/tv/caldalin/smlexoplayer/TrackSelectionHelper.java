package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.caldalin.smlexoplayer.time.TimeUtils;

/**
 * Helper class to apply the following functionality:
 * <p><UL>
 * <LI>Fill-in the list of available tracks for audio, video and text.
 * The list is rebuilt each time a new mapped track info is found by {@link #updateTracks}.
 * <LI>Prefer passing of tracks: you are able to set desired tracks in advance using {@link #setPreferredTracks(int[], int, int, int, List, List)}.
 * At any time you can switch to useful track by its index with {@link #selectTrack(int, int, boolean)}.
 * <LI>Get index of default tracks
 * <LI>Get maximum bitrate among all available tracks.
 * </UL>
 */
final class TrackSelectionHelper {

	// Tracks per renderer type. Adaptive parts of a track group are represented as one combined track.
	private final MappedTrack[][] trackInfos;
	// Array of custom indices of tracks for every renderer type:
	private int[] selectedTrackIndices;
	/**
	 * Per renderer type, the entry that an override points to. It stays -2 until built and becomes
	 * -1 when findTrackInfo finds no match. For an adaptive selection it is the combined entry.
	 */
	private int[] overrideTrackIndices;
	/**
	 * Per renderer type, the single entry currently playing. It uses the same -2 and -1
	 * conventions as overrideTrackIndices.
	 */
	private int[] defaultTrackIndices;
	// Indices of the renderers for every renderer type
	private final int[][] rendererIndices;
	// pendingIndices[renderer_type_index] = desired_track_index. The value -3 means that nothing is pending
	private final int[] pendingIndices;
	// Track selector handling override settings
	private OverrideSelector selector;

	// Mapped track info the track information was built from
	private com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedInfo;

	/**
	 * Initializes track selection helper class.
	 */
	public TrackSelectionHelper() {
		// Four slots, one for each renderer type that rendererTypeOf can return (0 to 3).
		this.rendererIndices = new int[4][];
		trackInfos = new MappedTrack[4][];
		this.pendingIndices = new int[4];
		// Every slot starts at -3, so applyPendingSelections replays nothing until selectTrack
		// stores a value.
		clearPendingSelections();
	}

	/**
	 * Clears information about desired tracks.
	 */
	private void clearPendingSelections() {
		Arrays.fill(pendingIndices, -3);
	}

	// Maps a track type to a renderer type index: audio 0, video 1, text 2, anything else 3
	private static int rendererTypeOf(int trackType) {
		// The input is a track type, as in setPreferences. The result indexes trackInfos,
		// rendererIndices, pendingIndices and the three index arrays.
		switch (trackType) {
			case C.TRACK_TYPE_AUDIO:
				return 0;

			case C.TRACK_TYPE_VIDEO:
				return 1;

			case C.TRACK_TYPE_TEXT:
				return 2;

			default:
				return 3;
		}
	}

	/**
	 * Returns position of track group. It is needed to distinguished between tracks with the same names
	 *
	 * @param rendererIndex Renderer index
	 * @param mappedInfo    Information about mapped tracks
	 * @param trackGroup    A group of tracks
	 * @return Position of track group
	 */
	private int indexOfGroup(int rendererIndex, com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedInfo, TrackGroup trackGroup) {
		// Groups are compared by identity, not equality. A group that belongs to another renderer
		// yields -1.
		TrackGroupArray rendererTrackGroup = mappedInfo.getTrackGroups(rendererIndex);
		for (int i = 0; i < rendererTrackGroup.length; i++) {
			TrackGroup group = rendererTrackGroup.get(i);
			if (trackGroup == group) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds appropriate track
	 *
	 * @param trackInfos    List of track infos
	 * @param rendererIndex Renderer index
	 * @param groupIndex    Track group index
	 * @param trackIndex    Track index
	 * @param isMultiTracks shows if we search single track or multiple
	 * @return Index of found track, if it is present
	 */
	private int findTrackInfo(List<MappedTrack> trackInfos, int rendererIndex, int groupIndex, int trackIndex, boolean isMultiTracks) {
		// Returns the first match, so order matters. A combined adaptive entry sits before its
		// group's single entries, so a multi-track lookup finds it first. Without a combined
		// entry, the group's first single entry is returned.
		for (int i = 0; i < trackInfos.size(); ++i) {
			MappedTrack mt = trackInfos.get(i);
			if (mt.rendererIndex == rendererIndex && mt.groupIndex == groupIndex) {
				if (isMultiTracks && mt.tracks.length > 0) {
					return i;
				}

				// Combined entries hold several tracks, so a single-track lookup never matches
				// them.
				if (!isMultiTracks && mt.tracks.length == 1 && mt.tracks[0] == trackIndex) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Finds out does information about overridden tracks of specific type exist
	 *
	 * @param rendererType Renderer type
	 * @return true if does track infos exist
	 */
	private boolean hasTrackInfo(int rendererType) {
		// Also true for a type with an empty array. Only a type that never had a renderer stays
		// null.
		return hasAnyTracks() && isRendererMapped(rendererType) && trackInfos[rendererType] != null;
	}

	/**
	 * Finds out is this renderer index mapped to the track type (and track index)
	 *
	 * @param rendererType Renderer type
	 * @return true if renderer is mapped to the tracks
	 */
	private boolean isRendererMapped(int rendererType) {
		return isValidRendererIndex(rendererType) && rendererIndices[rendererType] != null;
	}

	/**
	 * Finds out is value of renderer index free from the underflow/overflow
	 *
	 * @param rendererType renderer type to check
	 * @return true if renderer index is free from the underflow/overflow
	 */
	private boolean isValidRendererIndex(int rendererType) {
		return rendererType >= 0 && rendererType < rendererIndices.length;
	}

	/**
	 * Builds track information. Tries to avoid the same build process (track infos objects, selected track objects)
	 *
	 * @param trackSelections track selections
	 */
	private void buildTrackInfo(com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
		// This is an identity check. A rebuild happens only when the selector hands out a new
		// mapped info object. Repeated calls with the same object keep the old arrays, including
		// indices written by selectTrack.
		com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mti = selector.getCurrentMappedTrackInfo();
		if (this.mappedInfo == mti) {
			// No updates are need
			return;
		}

		this.mappedInfo = mti;

		// Cleared before the null check, so with no mapped info every getter falls back to -2, 0
		// or null.
		clearTrackInfo();

		if (mti == null) {
			return;
		}

		// Array of indices for all chosen tracks
		this.selectedTrackIndices = new int[this.trackInfos.length];
		this.overrideTrackIndices = new int[this.trackInfos.length];
		this.defaultTrackIndices = new int[this.trackInfos.length];
		// -2 means no renderer of this type has been processed yet. Renderers skipped by the getRendererDisabled()
		// check below leave it in place.
		Arrays.fill(selectedTrackIndices, -2);
		Arrays.fill(overrideTrackIndices, -2);
		Arrays.fill(defaultTrackIndices, -2);

		// temp structure to collect rendererIndex
		ArrayList<Integer>[] rendererTempIndex = new ArrayList[this.rendererIndices.length];
		for (int n = 0; n < rendererTempIndex.length; ++n) {
			rendererTempIndex[n] = new ArrayList<>();
		}

		// temp structures used for collecting tracks. any of them could be null
		ArrayList<MappedTrack>[] trackCollectors = new ArrayList[this.trackInfos.length];

		ArrayList<Integer> trackAdaptivePart = new ArrayList<>();

		DefaultTrackSelector.Parameters parameters = this.selector.getParameters();

		// iterate through renderers/track groups/tracks and make compose array of tracks
		for (int rendererIndex = 0; rendererIndex < mti.getRendererCount(); ++rendererIndex) {
			// detect renderer type
			int rendererType = rendererTypeOf(mti.getRendererType(rendererIndex));

			// prepare array list to collect list of track infos
			if (trackCollectors[rendererType] == null) {
				// Created lazily, so types without a renderer stay null in trackInfos.
				// hasAnyTracks and hasTrackInfo depend on that.
				trackCollectors[rendererType] = new ArrayList<>();
			}

			ArrayList<MappedTrack> trxInfos = trackCollectors[rendererType];

			// update temp structures
			rendererTempIndex[rendererType].add(rendererIndex);

			// detect ability of adaptive tracks detection
			boolean enableAdaptive = rendererType == 1 ||
				(rendererType == 0 && mti.getTypeSupport(C.TRACK_TYPE_VIDEO) == com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);

			TrackGroupArray trackGroups = mti.getTrackGroups(rendererIndex);

			// Iterate through groups of tracks
			for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
				// Positions in trxInfos of the tracks added for this group
				trackAdaptivePart.clear();

				TrackGroup trackGroup = trackGroups.get(groupIndex);

				int adaptiveTrackIndex = -1;

				// Detect is it possible the adaptive part of tracks
				if (enableAdaptive && trackGroup.length > 1) {
					int adaptiveTrackSupport = mti.getAdaptiveSupport(rendererIndex, groupIndex, false);
					if (adaptiveTrackSupport != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED) {
						// Remembers where the group's first entry will land. The combined entry is
						// inserted there after the single tracks have been added.
						adaptiveTrackIndex = trxInfos.size();
					}
				}

				// iterate through tracks and detect which are supported/handled
				for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
					int trackSupport = mti.getTrackSupport(rendererIndex, groupIndex, trackIndex);
					// check is track format supported:
					if (trackSupport == C.FORMAT_HANDLED) {
						// Only tracks whose support value is exactly C.FORMAT_HANDLED are listed as selectable
						// entries.
						trxInfos.add(new MappedTrack(rendererIndex, groupIndex, trackIndex, new Player.TrackInfo(trackGroup.getFormat(trackIndex))));

						trackAdaptivePart.add(trxInfos.size() - 1);
					} else {
						Log.i("TracksAdapter", "Renderer " + rendererIndex + " (type " + rendererType + ") doesn't support track " + groupIndex + ":" + trackIndex + " (" + trackGroup.getFormat(trackIndex) + ")");

						// Allow to display "marker" for a single track exceeding the capabilities
						if (trackSupport == C.FORMAT_EXCEEDS_CAPABILITIES && trackGroup.length <= 1) {
							// Only reached for single-track groups, which never get a combined
							// entry, so such a marker is never merged.
							trxInfos.add(new MappedTrack(rendererIndex, groupIndex, trackIndex, new Player.TrackInfo(trackGroup.getFormat(trackIndex))));

							trackAdaptivePart.add(trxInfos.size() - 1);
						}
					}
				}

				// A group with no listed tracks gets no combined entry, even when adaptation is
				// supported.
				if (adaptiveTrackIndex > -1 && !trackAdaptivePart.isEmpty()) {
					int[] adaptiveIndices = new int[trackAdaptivePart.size()];

					int[] adaptiveTracks = new int[trackAdaptivePart.size()];

					// Inserting the combined entry shifts every single entry of the group up by
					// one, hence the +1. Example: trxInfos holds 5 entries and the group adds
					// singles at 5, 6 and 7. The combined entry goes in at 5, the singles move to
					// 6, 7 and 8, so adaptiveTracks is {6,7,8}.
					for (int n = 0; n < adaptiveIndices.length; ++n) {
						// We need to get track index
						adaptiveIndices[n] = trxInfos.get(trackAdaptivePart.get(n)).tracks[0];

						// Here we put list of indices
						adaptiveTracks[n] = trackAdaptivePart.get(n) + 1;
					}

					// Put new group at position of first occurence
					trxInfos.add(adaptiveTrackIndex,
						new MappedTrack(rendererIndex, groupIndex, adaptiveIndices, new Player.TrackInfo(adaptiveTracks)));
				}
			}

			// Renderers for which parameters.getRendererDisabled(...) is true still contribute tracks, but they
			// leave the default, override and selected indices untouched.
			if (!parameters.getRendererDisabled(rendererIndex)) {
				com.google.android.exoplayer2.trackselection.TrackSelection rendererSelection = trackSelections.get(rendererIndex);

				// Get default index
				if (rendererSelection != null) {
					TrackGroup selectionGroup = rendererSelection.getTrackGroup();
					int groupIndex = indexOfGroup(rendererIndex, mti, selectionGroup);

					// Nothing is recorded when the active selection's group is not one of this
					// renderer's groups.
					if (groupIndex != -1) {
						// Index of the selected track in its group
						int trackIndex = rendererSelection.getIndexInTrackGroup(0);

						// For an ExoTrackSelection selection, ExoTrackSelection.getSelectedIndexInTrackGroup() replaces the first track index of the
						// selection.
						if (rendererSelection instanceof com.google.android.exoplayer2.trackselection.ExoTrackSelection) {
							trackIndex = ((com.google.android.exoplayer2.trackselection.ExoTrackSelection) rendererSelection).getSelectedIndexInTrackGroup();
						}
						if (rendererSelection instanceof AdaptiveTrackSelection) {
							// Override points to the combined track, default to the currently selected one
							overrideTrackIndices[rendererType] = findTrackInfo(trxInfos, rendererIndex, groupIndex, -1, true);
							defaultTrackIndices[rendererType] = findTrackInfo(trxInfos, rendererIndex, groupIndex, trackIndex, false);
						} else {
							defaultTrackIndices[rendererType] = overrideTrackIndices[rendererType] = findTrackInfo(trxInfos, rendererIndex, groupIndex, trackIndex, false);
						}
					}
				}

				DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(rendererIndex, trackGroups);
				// User selected value
				if (override == null) {
					// A missing override only turns -2 into -1. It never erases a value set by an
					// earlier renderer of the same type.
					if (selectedTrackIndices[rendererType] == -2) {
						// Element not set, no override found
						selectedTrackIndices[rendererType] = -1;
					}
				} else if (selectedTrackIndices[rendererType] < 0) {
					// Only a still-negative slot is written, so the first renderer with a matching
					// override wins. A -1 from a failed lookup can still be replaced by a later
					// renderer.
					if (override.length == 1) {
						selectedTrackIndices[rendererType] = findTrackInfo(trxInfos, rendererIndex, override.groupIndex, override.tracks[0], false);
					} else {
						selectedTrackIndices[rendererType] = findTrackInfo(trxInfos, rendererIndex, override.groupIndex, -1, true);
					}
				}
			}
		}

		// We perform actual rendererIndices conversion (remove temp structure)
		for (int n = 0; n < this.rendererIndices.length; ++n) {
			if (!rendererTempIndex[n].isEmpty()) {
				// Types with no renderer keep a null slot, which isRendererMapped treats as
				// unmapped.
				rendererIndices[n] = TimeUtils.toIntArray(rendererTempIndex[n]);
			}
		}

		// At the end we reuse temp storage to construct final view
		for (int n = 0; n < trackInfos.length; ++n) {
			if (trackCollectors[n] == null) {
				continue;
			}

			// A type that has renderers but no accepted tracks ends up with a zero-length array,
			// not null.
			trackInfos[n] = new MappedTrack[trackCollectors[n].size()];

			trackCollectors[n].toArray(trackInfos[n]);
		}
	}

	/**
	 * Clears prepared information about overridden tracks
	 */
	private void clearTrackInfo() {
		Arrays.fill(this.rendererIndices, null);
		Arrays.fill(this.trackInfos, null);
		this.selectedTrackIndices = null;
		this.overrideTrackIndices = null;
		this.defaultTrackIndices = null;
	}

	/**
	 * Sets passing tracks information
	 *
	 * @param rendererTypes         Track types of the renderers
	 * @param preferredVideoIndex   preferred video track index
	 * @param preferredAudioIndex   preferred audio track index
	 * @param preferredTextIndex    preferred text track index
	 * @param preferredAudioLangs   list of preferred audio languages
	 * @param preferredSubtitleLang list of preferred subtitle languages
	 */
	public void setPreferredTracks(int[] rendererTypes, int preferredVideoIndex, int preferredAudioIndex, int preferredTextIndex, List<String> preferredAudioLangs, List<String> preferredSubtitleLang) {
		// Without a prior initSelector call these preferences are dropped, not queued.
		if (selector != null) {
			selector.setPreferredTracks(rendererTypes, preferredVideoIndex, preferredAudioIndex, preferredTextIndex, preferredAudioLangs, preferredSubtitleLang);
		}
	}

	/**
	 * Applies selected, but not activated tracks
	 *
	 * @param isUserChoice Shows if selection made by user
	 */
	public void applyPendingSelections(boolean isUserChoice) {
		for (int i = 0; i < pendingIndices.length; ++i) {
			// Slots are replayed in renderer-type order, 0 to 3.
			if (pendingIndices[i] != -3) {
				selectTrack(i, pendingIndices[i], isUserChoice);
			}
		}

		// Clear pending selections:
		clearPendingSelections();
	}

	/**
	 * Read-only method to update information about current state of tracks.
	 *
	 * @param trackSelections track selections
	 */
	public void updateTracks(com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
		buildTrackInfo(trackSelections);
	}

	/**
	 * Returns maximum bitrate among all available tracks
	 *
	 * @return maximum bitrate or -1 if unknown
	 */
	public long getMaxBitrate() {
		// Returns -1 both before initSelector and when no format in the last selection pass
		// carried a bitrate.
		return selector != null ? selector.maxBitrate : -1L;
	}

	/**
	 * Returns default track which could be correct or -2 if does not exists
	 *
	 * @param rendererType renderer type to check
	 * @return DefaultTrackIndex
	 */
	public int getDefaultTrackIndex(int rendererType) {
		// Returns -2 when the type is unmapped or no track info has been built.
		return isRendererMapped(rendererType) && defaultTrackIndices != null ? defaultTrackIndices[rendererType] : -2;
	}

	/**
	 * Returns selected or overridden track index
	 *
	 * @param rendererType  renderer type to check
	 * @param overridden    flag of override use
	 * @return Index
	 */
	public int getSelectedTrackIndex(int rendererType, boolean overridden) {
		// With overridden set, returns the override entry. Otherwise it returns the last value
		// written by the build or by selectTrack: an entry index, -1 for no override, or -2.
		return isRendererMapped(rendererType) && selectedTrackIndices != null && overrideTrackIndices != null ? (overridden ? overrideTrackIndices : selectedTrackIndices)[rendererType] : -2;
	}

	/**
	 * Returns amount of tracks for appropriate type of renderer
	 *
	 * @param rendererType type of renderer
	 * @return track count
	 */
	public int getTrackCount(int rendererType) {
		return hasTrackInfo(rendererType) ? trackInfos[rendererType].length : 0;
	}

	/**
	 * Returns information about the track
	 *
	 * @param rendererType renderer type
	 * @param trackIndex   track index inside renderer type
	 * @return track information or null
	 */
	public Player.TrackInfo getTrackInfo(int rendererType, int trackIndex) {
		// Negative or out-of-range indices and unbuilt types yield null instead of throwing.
		if (trackIndex < 0 || !hasTrackInfo(rendererType) || trackIndex >= trackInfos[rendererType].length) {
			return null;
		}

		return trackInfos[rendererType][trackIndex].trackInfo;
	}

	/**
	 * Returns track selector which track selector is handled by
	 *
	 * @return selector
	 */
	public com.google.android.exoplayer2.trackselection.TrackSelector getTrackSelector() {
		return selector;
	}

	/**
	 * Read-only method which returns information about avalible tracks
	 *
	 * @return Status of info about available tracks
	 */
	public boolean hasAnyTracks() {
		for (int i = 0; i < trackInfos.length; ++i) {
			if (trackInfos[i] != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Initializes track select
	 *
	 * @param context
	 * @param bandwidthFraction
	 */
	public void initSelector(Context context, float bandwidthFraction) {
		// Examples: 0 or a negative value becomes 0.7, 1.5 becomes 1.0, 0.1 becomes 0.2. NaN
		// passes through unchanged, because the comparison is false and Math.min/Math.max both
		// return NaN.
		if (bandwidthFraction <= 0) {
			bandwidthFraction = AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION;
		}
		bandwidthFraction = Math.max(0.2f, Math.min(bandwidthFraction, 1.0f));
		selector = new OverrideSelector(context, bandwidthFraction);
	}

	/**
	 * Releases bounded resources
	 */
	public void release() {
		// Pending selections survive release; track info does not.
		selector = null;
		clearTrackInfo();
	}

	/**
	 * Selects desired track from pointed renderer
	 *
	 * @param rendererType type of renderer
	 * @param trackIndex   index of desired track in renderer. -1 clears the overrides, -2 disables the renderers
	 * @param isUserChoice Shows if the type of change is user choice (true) or idle (false)
	 */
	public void selectTrack(int rendererType, int trackIndex, boolean isUserChoice) {
		if (!isValidRendererIndex(rendererType)) {
			return;
		}

		// Each call overwrites the stored value for its type. The value is applied later by
		// applyPendingSelections.
		if (!hasAnyTracks() || selector == null || rendererIndices[rendererType] == null) {
			if (isUserChoice) {
				Log.v("TracksAdapter", "select track pending. Type " + rendererType + " index " + trackIndex);
			}

			pendingIndices[rendererType] = trackIndex;
			return;
		}

		if (isUserChoice) {
			Log.v("TracksAdapter", "select track active. Type " + rendererType + " index " + trackIndex);
		}

		// We transfer all stored override here
		DefaultTrackSelector.ParametersBuilder trackSelectionBuilder = selector.buildUponParameters();

		// -2 sets the flag on every renderer of the type. -1 clears the flag and also removes
		// those renderers' overrides. Values below -2 reach the final return, and the builder is
		// discarded without any change.
		if (trackIndex == -1 || trackIndex == -2) {
			for (int idx = 0; idx < rendererIndices[rendererType].length; ++idx) {
				int rendererIndex = rendererIndices[rendererType][idx];

				trackSelectionBuilder.setRendererDisabled(rendererIndex, trackIndex == -2);

				// Clear all overrides of the renderer
				if (trackIndex == -1) {
					trackSelectionBuilder.clearSelectionOverrides(rendererIndex);
				}
			}
		} else if (trackIndex >= 0) {
			// Returning here discards the builder, so an out-of-range index changes nothing.
			if (trackInfos[rendererType] == null || trackIndex >= trackInfos[rendererType].length) {
				return;
			}

			com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mti = selector.getCurrentMappedTrackInfo();
			if (mti == null) {
				Log.e("TracksAdapter", "Can't get mapped track info. Do nothing");
				return;
			}

			MappedTrack mappedTrack = trackInfos[rendererType][trackIndex];

			for (int idx = 0; idx < rendererIndices[rendererType].length; ++idx) {
				// Assumes that track group is mapped to only one renderer
				int rendererIndex = rendererIndices[rendererType][idx];

				// Only the renderer that owns the entry's group gets setRendererDisabled(..., false) and the
				// override. Every other renderer of the type gets setRendererDisabled(..., true), the same flag the
				// -2 path sets, and loses its overrides.
				if (rendererIndex == mappedTrack.rendererIndex) {
					trackSelectionBuilder.setRendererDisabled(rendererIndex, false);
					trackSelectionBuilder.setSelectionOverride(rendererIndex, mti.getTrackGroups(rendererIndex),
						new DefaultTrackSelector.SelectionOverride(mappedTrack.groupIndex, mappedTrack.tracks));
				} else {
					// Other renderers of the same type are disabled and their overrides are cleared
					trackSelectionBuilder.setRendererDisabled(rendererIndex, true);

					trackSelectionBuilder.clearSelectionOverrides(rendererIndex);
				}
			}

			// overrideTrackIndices is written only for real entries. -1 and -2 update
			// selectedTrackIndices alone.
			overrideTrackIndices[rendererType] = trackIndex;
		} else {
			return;
		}

		selectedTrackIndices[rendererType] = trackIndex;

		// Nothing reaches the selector before this call, and all changes above are applied
		// together.
		selector.setParameters(trackSelectionBuilder);
	}

	/**
	 * Private class to restore human-readable track information from track selection array
	 */
	private static final class MappedTrack {
		public final int rendererIndex;
		public final int groupIndex;
		public final int[] tracks;
		public final Player.TrackInfo trackInfo;

		/**
		 * Constructor for a single-track entry. Combined adaptive entries use the array
		 * constructor with the group's track indices.
		 */
		public MappedTrack(int rendererIndex, int groupIndex, int trackIndex, Player.TrackInfo trackInfo) {
			this(rendererIndex, groupIndex, new int[] {trackIndex}, trackInfo);
		}

		public MappedTrack(int rendererIndex, int groupIndex, int[] tracks, Player.TrackInfo trackInfo) {
			this.rendererIndex = rendererIndex;
			this.groupIndex = groupIndex;
			this.tracks = tracks;
			this.trackInfo = trackInfo;
		}
	}

	/**
	 * Track selector that tries the preferred index, then the preferred languages, before falling
	 * back to the base selection for audio, text and video. It also records the highest known
	 * bitrate.
	 */
	private static final class OverrideSelector extends DefaultTrackSelector {
		private int preferredVideoIndex;
		private int preferredAudioIndex;
		private int preferredTextIndex;
		private List<String> preferredAudioLanguages;
		private List<String> preferredTextLanguages;
		private long maxBitrate = -1L;

		public OverrideSelector(Context context, float bandwidthFraction) {
			super(context, new AdaptiveTrackSelection.Factory(AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS, AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS, AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, bandwidthFraction));
		}

		/**
		 * Get list of indices of handled tracks by format support
		 *
		 * @param group     group of tracks
		 * @param formatSup Format support
		 * @return indices of handled tracks
		 */
		private static ArrayList<Integer> getHandledTrackIndices(TrackGroup group, int[] formatSup) {
			ArrayList<Integer> res = new ArrayList<>();
			for (int i = 0; i < group.length; ++i) {
				if (isFormatHandled(formatSup[i])) {
					res.add(i);
				}
			}
			return res;
		}

		/**
		 * Checks whether the group has more than one track with adaptive support
		 *
		 * @param group     tracks
		 * @param formatSup format support
		 * @return true if more than one track supports adaptation
		 */
		private static boolean hasMultipleAdaptiveTracks(TrackGroup group, int[] formatSup) {
			if (group.length <= 1) {
				return false;
			}

			int adaptiveTracks = 0;

			for (int i = 0; i < group.length; ++i) {
				// Counts tracks with any adaptive support. Single-track groups never count.
				if ((formatSup[i] & RendererCapabilities.ADAPTIVE_SUPPORT_MASK) != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED) {
					++adaptiveTracks;
				}
			}

			return adaptiveTracks > 1;
		}

		/**
		 * Get is/isn't format handled
		 *
		 * @param formatSup format support
		 * @return handled or not
		 */
		private static boolean isFormatHandled(int formatSup) {
			// Only the format-support bits are compared, so higher flags in formatSup do not change the
			// result.
			return (formatSup & RendererCapabilities.FORMAT_SUPPORT_MASK) == C.FORMAT_HANDLED;
		}

		/**
		 * Disables all renderers of the given type if the index is -2, and enables them for any
		 * other index.
		 *
		 * @param prf     Parameters (preferences) to be modified
		 * @param indices Track types per renderer
		 * @param type    Type of renderer
		 * @param index   Index
		 */
		private static void setPreferences(DefaultTrackSelector.ParametersBuilder prf, int[] indices, int type, int index) {
			// Any other value clears a flag set earlier by -2.
			for (int i = 0; i < indices.length; ++i) {
				if (indices[i] == type) {
					prf.setRendererDisabled(i, index == -2);
				}
			}
		}

		/**
		 * Normalizes language codes before insertion. Method respects of null values
		 *
		 * @param langs Input array
		 * @return normalized languages
		 */
		private static List<String> normalizeLanguages(List<String> langs) {
			// Null and empty lists are returned as they are. Otherwise the result is a new list
			// with each entry passed through Util.normalizeLanguageCode, in order.
			if (langs == null || langs.isEmpty()) {
				return langs;
			}

			ArrayList<String> ret = new ArrayList<>();
			for (String lang : langs) {
				ret.add(Util.normalizeLanguageCode(lang));
			}

			return ret;
		}

		/**
		 * Looks up for the desired track
		 *
		 * @param tracks             Groups of tracks
		 * @param formatSupport      Format support descriptor
		 * @param allowMultipleAdpts Allow groups with multiple adaptive tracks to be taken as one track
		 * @param rendererOffset     Index of the desired track among the handled tracks
		 * @return found track or null
		 */
		private static com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition findOverride(TrackGroupArray tracks, int[][] formatSupport, boolean allowMultipleAdpts, int rendererOffset) {
			// rendererOffset counts handled tracks across groups in order. With
			// allowMultipleAdpts, a multi-adaptive group takes one extra slot ahead of its own
			// tracks, matching the combined entry built in buildTrackInfo. Example: groups with 3
			// and 1 handled tracks, the first adaptive. Offset 0 is the whole first group, 1 to 3
			// are its tracks, and 4 is the second group's track.
			for (int trackArrayIndex = 0; trackArrayIndex < tracks.length; ++trackArrayIndex) {
				TrackGroup trackGroup = tracks.get(trackArrayIndex);

				// check group for multi adaptive
				if (allowMultipleAdpts && hasMultipleAdaptiveTracks(trackGroup, formatSupport[trackArrayIndex])) {
					if (rendererOffset == 0) {
						List<Integer> indices = getHandledTrackIndices(trackGroup, formatSupport[trackArrayIndex]);

						if (!indices.isEmpty()) {
							return new com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition(trackGroup, TimeUtils.toIntArray(indices));
						}
					} else {
						--rendererOffset;
					}
				}

				for (int trackIndex = 0; trackIndex < trackGroup.length; ++trackIndex) {
					if (isFormatHandled(formatSupport[trackArrayIndex][trackIndex])) {
						if (rendererOffset == 0) {
							return new com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition(trackGroup, trackIndex);
						} else {
							--rendererOffset;
						}
					}
				}
			}

			return null;
		}

		/**
		 * Looks up the audio track with the preferred audio index.
		 * If none was found then it tries the preferred audio languages in order.
		 * If any of above doesn't succeeded then it searches the track by super
		 *
		 * @param groups                         Groups of the track
		 * @param formatSupport                  Descriptor of format support
		 * @param mixedMimeTypeAdaptationSupport Passed to super
		 * @param params                         Selection parameters
		 * @param allowMultipleAdaptive          Allow adaptive groups
		 * @return found track
		 */
		@Override
		protected Pair<com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition, DefaultTrackSelector.AudioTrackScore> selectAudioTrack(TrackGroupArray groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, DefaultTrackSelector.Parameters params, boolean allowMultipleAdaptive) throws com.google.android.exoplayer2.ExoPlaybackException {
			Pair<com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition, DefaultTrackSelector.AudioTrackScore> res = null;

			// Both -1 and -2 mean no index preference here. -2 has also set the flag on audio
			// renderers in setPreferredTracks.
			if (preferredAudioIndex != -1 && preferredAudioIndex != -2) { // handle desired audio track
				com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition override = findOverride(groups, formatSupport, allowMultipleAdaptive, preferredAudioIndex);

				if (override != null) {
					res = new Pair<>(override, new DefaultTrackSelector.AudioTrackScore(override.group.getFormat(override.tracks[0]),
						params, formatSupport[groups.indexOf(override.group)][override.tracks[0]]));
				}
			}

			// Languages are tried in list order, each on a copy of params. A result counts only
			// when getFormatLanguageScore(...) rates it above zero for that language; otherwise the next language is
			// tried.
			if (res == null && preferredAudioLanguages != null && !preferredAudioLanguages.isEmpty()) { // check desired languages
				for (String lang: preferredAudioLanguages) {
					DefaultTrackSelector.ParametersBuilder newParameter = params.buildUpon();

					newParameter.setPreferredAudioLanguage(lang);

					res = super.selectAudioTrack(groups, formatSupport, mixedMimeTypeAdaptationSupport, newParameter.build(), allowMultipleAdaptive);
					// Try to find
					if (res != null && getFormatLanguageScore(res.first.group.getFormat(res.first.tracks[0]), lang, false) > 0) {
						break;
					}

					res = null;
				}
			}

			// Falls back to the base selection with the unmodified params.
			return res != null ? res : super.selectAudioTrack(groups, formatSupport, mixedMimeTypeAdaptationSupport, params, allowMultipleAdaptive);
		}

		/**
		 * Looks up the text track with the preferred text index, then by the preferred text languages,
		 * else by super
		 */
		@Override
		protected Pair<com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition, DefaultTrackSelector.TextTrackScore> selectTextTrack(TrackGroupArray groups, int[][] formatSupport, DefaultTrackSelector.Parameters params, String selectedAudioLanguage) throws com.google.android.exoplayer2.ExoPlaybackException {
			Pair<com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition, DefaultTrackSelector.TextTrackScore> res = null;

			if (preferredTextIndex != -1 && preferredTextIndex != -2) {
				// Text groups are never merged, because allowMultipleAdpts is passed as false.
				com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition override = findOverride(groups, formatSupport, false, preferredTextIndex);

				if (override != null) {
					res = new Pair<>(override, new DefaultTrackSelector.TextTrackScore(
						override.group.getFormat(override.tracks[0]), params, formatSupport[groups.indexOf(override.group)][override.tracks[0]], selectedAudioLanguage));
				}
			}

			// check languages
			if (res == null && preferredTextLanguages != null && !preferredTextLanguages.isEmpty()) {

				for (String lang: preferredTextLanguages) {
					DefaultTrackSelector.ParametersBuilder newParameter = params.buildUpon();

					newParameter.setPreferredTextLanguage(lang);

					res = super.selectTextTrack(groups, formatSupport, newParameter.build(), selectedAudioLanguage);

					if (res != null && getFormatLanguageScore(res.first.group.getFormat(res.first.tracks[0]), lang, true) > 0) {
						break;
					}

					res = null;
				}
			}

			return res != null ? res : super.selectTextTrack(groups, formatSupport, params, selectedAudioLanguage);
		}

		/**
		 * Selects video track with the preferred video index, else by super
		 *
		 * @param groups                         Groups of tracks
		 * @param formatSupport                  Format support
		 * @param mixedMimeTypeAdaptationSupport Passed to super
		 * @param params                         Selection parameters
		 * @param allowMultipleAdaptive          Allow adaptive groups
		 * @return found track
		 */
		@Override
		protected com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition selectVideoTrack(TrackGroupArray groups, int[][] formatSupport, int mixedMimeTypeAdaptationSupport, DefaultTrackSelector.Parameters params, boolean allowMultipleAdaptive) throws com.google.android.exoplayer2.ExoPlaybackException {
			com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition res = null;

			if (preferredVideoIndex != -1 && preferredVideoIndex != -2) {
				res = findOverride(groups, formatSupport, allowMultipleAdaptive, preferredVideoIndex);
			}

			return res != null ? res : super.selectVideoTrack(groups, formatSupport, mixedMimeTypeAdaptationSupport, params, allowMultipleAdaptive);
		}

		@Override
		protected com.google.android.exoplayer2.trackselection.ExoTrackSelection.Definition[] selectAllTracks(com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int[][][] formatSupports, int[] mixedMimeTypeAdaptationSupports, DefaultTrackSelector.Parameters params) throws com.google.android.exoplayer2.ExoPlaybackException {
			// Reset on every selection pass, before delegating, so it reflects only the latest
			// mapped info. All formats are scanned whether they are supported or not, and unknown
			// (Format.NO_VALUE) bitrates are skipped.
			maxBitrate = -1L;

			for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); ++rendererIndex) {
				TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);

				for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
					TrackGroup group = groups.get(groupIndex);

					for (int rendererFormatIndex = 0; rendererFormatIndex < group.length; ++rendererFormatIndex) {
						int bitRate = group.getFormat(rendererFormatIndex).bitrate;

						if (bitRate != Format.NO_VALUE && bitRate > maxBitrate) {
							maxBitrate = bitRate;
						}
					}
				}
			}

			return super.selectAllTracks(mappedTrackInfo, formatSupports, mixedMimeTypeAdaptationSupports, params);
		}

		/**
		 * Sets track selection preferences.
		 *
		 * @param rendererTypes           Track types of the renderers
		 * @param preferredVideoIndex     Preferred video track index
		 * @param preferredAudioIndex     Preferred audio track index
		 * @param preferredTextIndex      Preferred text track index
		 * @param preferredAudioLanguages List of preferred audio languages
		 * @param preferredTextLanguages  List of preferred text (subtitles)
		 */
		public void setPreferredTracks(int[] rendererTypes, int preferredVideoIndex, int preferredAudioIndex, int preferredTextIndex, List<String> preferredAudioLanguages, List<String> preferredTextLanguages) {
			this.preferredVideoIndex = preferredVideoIndex;
			this.preferredAudioIndex = preferredAudioIndex;
			this.preferredTextIndex = preferredTextIndex;

			this.preferredAudioLanguages = normalizeLanguages(preferredAudioLanguages);
			this.preferredTextLanguages = normalizeLanguages(preferredTextLanguages);

			DefaultTrackSelector.ParametersBuilder builder = getParameters().buildUpon();

			setPreferences(builder, rendererTypes, C.TRACK_TYPE_VIDEO, preferredVideoIndex);
			setPreferences(builder, rendererTypes, C.TRACK_TYPE_AUDIO, preferredAudioIndex);
			setPreferences(builder, rendererTypes, C.TRACK_TYPE_TEXT, preferredTextIndex);

			setParameters(builder);
		}
	}
}
