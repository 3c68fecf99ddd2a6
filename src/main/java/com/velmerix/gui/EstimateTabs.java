/*
 * Tabbed container that loads estimates from every configured export path, splits them into new
 * and adjusted sets, and drives the results panel through filtering, sorting and search.
 * refreshEstimates runs a SwingWorker that cleans old files, lists recent candidates, and parses
 * or reuses cached estimates per source, while reporting progress to a cancellable dialog. When
 * the worker completes, it rebuilds the lists and reapplies the toolbar's current filter. A
 * per-path cache, keyed by base file name and newest related-file timestamp, avoids reparsing
 * unchanged files between refreshes. setToolbar must be called before any filter runs or any
 * refresh completes, because both read the toolbar.
 */
package com.velmerix.gui;

import com.velmerix.SearchState;
import com.velmerix.api.EmsFileProcessor;
import com.velmerix.api.EmsFileProcessor.CleanupResult;
import com.velmerix.estimate.Estimation;
import com.velmerix.estimate.EstimationColumns;
import com.velmerix.gui.api.CancelListener;
import com.velmerix.gui.api.CancellableProgressDialog;
import com.velmerix.gui.components.MessageDialogs;
import com.velmerix.gui.components.Messages;
import com.velmerix.gui.estimate.EstimateDialog;
import com.velmerix.gui.selection.SelectionDialog;
import com.velmerix.ui.EmsSource;
import com.velmerix.ui.EmsSourceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.tuple.Pair;

import lombok.extern.slf4j.Slf4j;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public class EstimateTabs extends JTabbedPane implements CancelListener, EstimateActions {
	private ResultsPanel resultsPanel;
	private CancellableProgressDialog progressDialog;
	/**
	 * Single search results are shown through this view, which is the results panel.
	 */
	private ResultsView activeView;
	private ToolbarView toolbar;
	/**
	 * Kept so onCancel can cancel the refresh that is currently running.
	 */
	private SwingWorker<List<Estimation>, Integer> refreshWorker;
	
	private List<Estimation> allEstimates = new ArrayList<>();
	/**
	 * newEstimates and usedEstimates are the non-adjusted and adjusted subsets of allEstimates,
	 * rebuilt after each refresh.
	 */
	private List<Estimation> newEstimates = new ArrayList<>();
	private List<Estimation> usedEstimates = new ArrayList<>();
	/**
	 * The list currently displayed; searches and re-sorts work only on it.
	 */
	private List<Estimation> visibleEstimates = new ArrayList<>();
	/**
	 * Export path to (uppercase base file name to modification stamp plus estimate), carried
	 * across refreshes.
	 */
	private final Map<String, Map<String, CachedEstimate>> sourceCache = new HashMap<>();
	private ResourceBundle messages;
	private EstimateDialog estimateDialog;
	private JFrame frame;
	private Runnable selectionCallback;
	private EstimationColumns loader;

	/**
	 * Builds the tabs with no selection callback.
	 */
	public EstimateTabs(JFrame frame) {
		this(frame, null);
	}

	/**
	 * The callback runs before a single search hit is shown, and it is also handed to the results
	 * panel and the selection dialog.
	 */
	public EstimateTabs(JFrame frame, Runnable selectionCallback) {
		this.frame = frame;
		this.selectionCallback = selectionCallback;
		this.messages = Messages.getBundle();
		resultsPanel = new ResultsPanel(frame, selectionCallback);
		activeView = resultsPanel;
		resultsPanel.setListener(this);
		addTab(messages.getString("lb_estimations"), resultsPanel);
		progressDialog = MessageDialogs.getProgressDialog();
		progressDialog.setListener(this);
		loader = new EstimationColumns();

		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
				sourceTabbedPane.getSelectedIndex();
			}
		});
	}

	/**
	 * The two day counts are passed to the cleanup of old files; the work runs on a background
	 * worker, so this method returns at once.
	 */
	@Override
	public void refreshEstimates(Integer autoDeleteEmsDays, Integer autoDeleteAdjDays) {
		// Maps are keyed by path with the source name as value; if two sources share a path, the
		// later one in the list wins.
		final Map<String, String> envPathMap = new HashMap<>();
		final Map<String, String> tdrPathMap = new HashMap<>();
		List<EmsSource> sources = EmsSourceHelper.getAllSources();
		for (EmsSource source : sources) {
			if (isNotBlank(source.getExportPath())) {
				envPathMap.put(source.getExportPath(), source.getName());
			}
			if (isNotBlank(source.getTraderPath())) {
				tdrPathMap.put(source.getTraderPath(), source.getName());
			}
		}
		// Upper bound for progress, reset to the candidate count of each source in turn.
		AtomicInteger maxCount = new AtomicInteger();
		refreshWorker = new SwingWorker<List<Estimation>, Integer>() {
			// Runs on the event thread with the values published since the last call; only the
			// newest one matters, clamped so it never exceeds the current total.
			protected void process(List<Integer> chunks) {
				int count = chunks.get(chunks.size() - 1);
				progressDialog.setProgress(count > maxCount.get() ? maxCount.get() : count);
			}
			
			// Runs on the event thread and resets the progress dialog first, so it is cleared even
			// after a cancel.
			protected void done() {
				progressDialog.setVisible(false);
				progressDialog.setTotal(1);
				progressDialog.setProgress(0);
				// After a cancel, the previous lists stay as they were.
				if (isCancelled()) {
					return;
				}
				try {
					allEstimates = get();
					// toList yields unmodifiable lists; the split is by the adjusted flag alone.
					newEstimates = allEstimates.stream().filter(e -> e.isAdjusted() == false).toList();
					usedEstimates = allEstimates.stream().filter(e -> e.isAdjusted()).toList();
					// Reapplies the toolbar's current type and source so the view reflects the
					// fresh data.
					filterEstimates(toolbar.getType(), toolbar.getSource());
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}

			};

			@Override
			protected List<Estimation> doInBackground() {
				long startTime = System.currentTimeMillis();
				progressDialog.setVisible(true);
				List<Estimation> estimations = new ArrayList<>();
				// Snapshot of the configured export paths, used later to drop cache entries for
				// paths no longer present.
				Set<String> activeSources = new HashSet<>(envPathMap.keySet());
				envPathMap.entrySet().stream().forEach(e -> {
					long sourceStartTime = System.currentTimeMillis();
					log.info("Starting estimate refresh for source {} at {}", e.getValue(), e.getKey());

					long cleanupStartTime = System.currentTimeMillis();
					// Old files are removed before candidates are listed, so deleted files are
					// never parsed; failures are only logged.
					CleanupResult cleanupResult = EmsFileProcessor.cleanupOldEstimates(e.getKey(), autoDeleteEmsDays);
					long cleanupDuration = System.currentTimeMillis() - cleanupStartTime;
					if (!cleanupResult.deletedFiles().isEmpty()) {
						log.info("Removed file from {}: {}", e.getKey(), cleanupResult.deletedFiles().stream().collect(Collectors.joining(", ")));
					}
					if (!cleanupResult.failedFiles().isEmpty()) {
						log.info("Failed to removed file from {}: {}", e.getKey(), cleanupResult.failedFiles().stream().collect(Collectors.joining(", ")));
					}

					long candidateLoadStartTime = System.currentTimeMillis();
					Pair<List<File>, Map<String, List<File>>> p = EmsFileProcessor.loadRecentEnvFiles(
							e.getKey(), SearchState.pageSizeIndex, SearchState.dateRangeIndex, false);
					long candidateLoadDuration = System.currentTimeMillis() - candidateLoadStartTime;
					// A copy of the last pass's entries for this path, or empty on the first
					// refresh of the path.
					Map<String, CachedEstimate> previousSourceCache = new HashMap<>(sourceCache.getOrDefault(e.getKey(), Collections.emptyMap()));
					// Filled only with files seen in this pass, so entries for vanished files drop
					// out when it replaces the old cache.
					Map<String, CachedEstimate> updatedSourceCache = new HashMap<>();
					if (p != null) {
						List<File> results = p.getKey();
						if (results != null && results.size() > 0) {
							progressDialog.setProgress(0);
							maxCount.set(results.size());
							progressDialog.setTotal(maxCount.get());
							long parseStartTime = System.currentTimeMillis();
							int reusedFromCache = 0;
							int reparsed = 0;
							for (int i = 0; i < results.size(); i++) {
								File file = results.get(i);
								String fileKey = upperBaseName(file);
								// The newest timestamp among the file's related files is the
								// change marker; a file with no related files gets 0.
								long modified = latestModified(fileKey, p.getValue());
								CachedEstimate cached = previousSourceCache.get(fileKey);
								Estimation estimate = null;
								// Reuse only when the stamp is unchanged: cached 250 and current
								// 250 skips parsing, while current 300 forces a reparse. Two zeros
								// also count as a match.
								if (cached != null && cached.modified() == modified) {
									estimate = cached.estimate();
									reusedFromCache++;
								} else {
									Estimation parsedEstimate = EmsFileProcessor.readEstimate(file, p.getValue());
									// A freshly parsed estimate still inherits the adjusted flag
									// and new ids from the cached one.
									estimate = reuseCached(cached, parsedEstimate);
									reparsed++;
								}
								// Estimates that are null or have a blank file name are neither
								// shown nor cached, so they are parsed again on the next refresh.
								if (estimate != null && isNotBlank(estimate.getFileName())) {
									estimate.setSource(e.getValue());
									estimations.add(estimate);
									updatedSourceCache.put(fileKey, new CachedEstimate(modified, estimate));
								}
								// Progress is counted per candidate, whether it was kept or not.
								publish(i + 1);
							}
							long parseDuration = System.currentTimeMillis() - parseStartTime;
							// Replaces the whole entry for this path rather than merging into it.
							sourceCache.put(e.getKey(), updatedSourceCache);
							log.info("Finished source {}. Cleanup: {} ms, candidate load: {} ms, parse/reuse: {} ms, candidates: {}, estimates added: {}, reused: {}, reparsed: {}, total source time: {} ms.",
									e.getValue(),
									cleanupDuration,
									candidateLoadDuration,
									parseDuration,
									results.size(),
									estimations.stream().filter(s -> e.getValue().equalsIgnoreCase(s.getSource())).count(),
									reusedFromCache,
									reparsed,
									System.currentTimeMillis() - sourceStartTime);
						} else {
							// With no candidates, the path's cache becomes empty.
							sourceCache.put(e.getKey(), updatedSourceCache);
							log.info("Finished source {}. Cleanup: {} ms, candidate load: {} ms, no candidates returned. Total source time: {} ms.",
									e.getValue(),
									cleanupDuration,
									candidateLoadDuration,
									System.currentTimeMillis() - sourceStartTime);
						}
					} else {
						sourceCache.put(e.getKey(), updatedSourceCache);
						log.info("Finished source {}. Cleanup: {} ms, candidate load: {} ms, no matching files. Total source time: {} ms.",
								e.getValue(),
								cleanupDuration,
								candidateLoadDuration,
								System.currentTimeMillis() - sourceStartTime);
					}
				});
				// Removes cache entries for export paths no longer configured, so the cache holds
				// only active sources.
				sourceCache.keySet().removeIf(source -> !activeSources.contains(source));
				log.info("Estimate refresh finished in {} ms across {} sources. Total estimates loaded: {}.",
						System.currentTimeMillis() - startTime,
						envPathMap.size(),
						estimations.size());
				
				return estimations;
			}

		};
		refreshWorker.execute();
	}

	@Override
	public void searchEstimates(String searchText, Integer column) {
		// A case-insensitive substring match on the chosen column, where a null column value
		// counts as empty. searchText must not be null, and an empty text matches every visible
		// estimate.
		List<Estimation> result = visibleEstimates.stream().filter(e -> defaultString(EstimationColumns.getColumnValue(e, column)).toLowerCase().contains(searchText.toLowerCase())).toList();
		// One hit opens it directly, several open a selection dialog, and none shows a not-found
		// message.
		if (result.size() > 0) {
			if (result.size() == 1) {
				runCallback();
				activeView.showEstimate(result.get(0));
			} else {
				SelectionDialog dialog = new SelectionDialog(frame, result, estimateDialog, selectionCallback);
				dialog.setVisible(true);
			}
		} else {
			JOptionPane.showMessageDialog(null, messages.getString("ms_not_found"));
		}
	}

	@Override
	public void setEstimateDialog(EstimateDialog dialog) {
		this.estimateDialog = dialog;
	}

	private void runCallback() {
		if (selectionCallback != null) {
			selectionCallback.run();
		}
	}

	/**
	 * Uppercased file name with its last four characters dropped, so "a12.txt" gives "A12"; a name
	 * shorter than four characters throws.
	 */
	private String upperBaseName(File file) {
		String fullName = file.getName().toUpperCase();
		return fullName.substring(0, fullName.length() - 4);
	}

	/**
	 * Latest lastModified among the related files for that id: times 100 and 250 give 250, and an
	 * id absent from the map gives 0.
	 */
	private long latestModified(String estimateId, Map<String, List<File>> relatedFilesMap) {
		return relatedFilesMap.getOrDefault(estimateId, Collections.emptyList()).stream()
				.mapToLong(File::lastModified)
				.max()
				.orElse(0L);
	}

	/**
	 * Carries the adjusted flag and the new RO and file ids from the previous instance onto the
	 * reparsed one, so these values survive when the file changes.
	 */
	private Estimation reuseCached(CachedEstimate cached, Estimation estimate) {
		if (cached == null || estimate == null || cached.estimate() == null) {
			return estimate;
		}

		Estimation existing = cached.estimate();
		estimate.setAdjusted(existing.isAdjusted());
		estimate.setNewRoId(existing.getNewRoId());
		estimate.setNewFileId(existing.getNewFileId());
		return estimate;
	}

	/**
	 * cancel(true) interrupts the worker; done then returns early, leaving the lists unchanged.
	 */
	@Override
	public void onCancel() {
		if (refreshWorker != null) {
			refreshWorker.cancel(true);
		}
	}

	/**
	 * If type or source is blank, the visible list is kept as it is but still re-sorted and
	 * recounted.
	 */
	@Override
	public void filterEstimates(String type, String source) {
		if (isNotBlank(source) && isNotBlank(type)) {
			// "all" is matched literally, while the new type is matched against the bundle label;
			// any other type selects the adjusted estimates.
			if (source.equalsIgnoreCase("all")) {
				visibleEstimates = type.equalsIgnoreCase("all") ? allEstimates : type.equalsIgnoreCase(messages.getString("lb_new")) ? newEstimates : usedEstimates;
			} else {
				// Source matching ignores case, so source "x" with type "all" keeps every estimate
				// whose source equals "X".
				visibleEstimates = type.equalsIgnoreCase("all") ? allEstimates.stream().filter(e -> e.getSource().equalsIgnoreCase(source)).toList() :
					type.equalsIgnoreCase(messages.getString("lb_new")) ? newEstimates.stream().filter(e -> e.getSource().equalsIgnoreCase(source)).toList() :
						usedEstimates.stream().filter(e -> e.getSource().equalsIgnoreCase(source)).toList();
			}
		}
		// Sorting uses the toolbar's current settings, so a filter never discards the chosen
		// order.
		sortAndDisplay(toolbar.getSortIndex(), toolbar.getSortDirection(), visibleEstimates);
		toolbar.setFileCount(visibleEstimates != null ? visibleEstimates.size() : 0);
	}

	@Override
	public void sortEstimates(int sortBy, int sortDirection) {
		// Re-sorts the current visible list without changing the filter.
		sortAndDisplay(sortBy, sortDirection, visibleEstimates);
	}

	/**
	 * Columns 0 to 8 each choose a sort key; any other value leaves the list order unchanged but
	 * still pushes it to the panel. A direction of 0 sorts ascending and any other value sorts
	 * descending.
	 */
	public void sortAndDisplay(int column, int sortDirection, List<Estimation> estimations) {
		switch (column) {
		case 0:
			// Estimates without a date sort as the epoch, so they come first in ascending order
			// and last in descending order.
			Date d = new Date(0);
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				Date d1 = e1.getFileDate() == null ? d : e1.getFileDate();
				Date d2 = e2.getFileDate() == null ? d : e2.getFileDate();
				return sortDirection == 0 ? d1.compareTo(d2) : d2.compareTo(d1);
			}).collect(Collectors.toList());
			break;
		case 1:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				// Null text sorts as an empty string, and uppercasing makes the order
				// case-insensitive; ties keep their previous relative order.
				String s1 = e1.getOwnerLastName() == null ? "" : e1.getOwnerLastName().toUpperCase();
				String s2 = e2.getOwnerLastName() == null ? "" : e2.getOwnerLastName().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 2:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getOwnerFirstName() == null ? "" : e1.getOwnerFirstName().toUpperCase();
				String s2 = e2.getOwnerFirstName() == null ? "" : e2.getOwnerFirstName().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 3:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getClaimNum() == null ? "" : e1.getClaimNum().toUpperCase();
				String s2 = e2.getClaimNum() == null ? "" : e2.getClaimNum().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 4:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getVin() == null ? "" : e1.getVin().toUpperCase();
				String s2 = e2.getVin() == null ? "" : e2.getVin().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 5:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getMake() == null ? "" : e1.getMake().toUpperCase();
				String s2 = e2.getMake() == null ? "" : e2.getMake().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 6:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getModel() == null ? "" : e1.getModel().toUpperCase();
				String s2 = e2.getModel() == null ? "" : e2.getModel().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 7:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getRoIdLabel() == null ? "" : e1.getRoIdLabel().toUpperCase();
				String s2 = e2.getRoIdLabel() == null ? "" : e2.getRoIdLabel().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		case 8:
			visibleEstimates = estimations.stream().sorted((e1, e2) -> {
				String s1 = e1.getFileName() == null ? "" : e1.getFileName().toUpperCase();
				String s2 = e2.getFileName() == null ? "" : e2.getFileName().toUpperCase();
				return sortDirection == 0 ? s1.compareTo(s2) : s2.compareTo(s1);
			}).collect(Collectors.toList());
			break;
		}
		// The panel gets the same list object that later searches and sorts use.
		resultsPanel.setEntries(visibleEstimates);
		resultsPanel.refresh();
	}

	public void setToolbar(ToolbarView toolbar) {
		this.toolbar = toolbar;
	}

	/**
	 * The modification stamp the estimate was built from, paired with that estimate for reuse.
	 */
	private record CachedEstimate(long modified, Estimation estimate) {
	}
}
