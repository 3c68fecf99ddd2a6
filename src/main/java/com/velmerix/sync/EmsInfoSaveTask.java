/*
 * Uploads each queued EmsInfo that has a non-blank VIN and fileId and at least one line item, then
 * removes it from SearchState.emsInfos; entries failing those checks are removed without upload.
 */
package com.velmerix.sync;

import com.velmerix.SearchState;
import com.velmerix.parts.EmsInfo;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * uploads queued ems file data
 */
public class EmsInfoSaveTask extends SwingWorker<Boolean, Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(EmsInfoSaveTask.class);

    @Override
    protected Boolean doInBackground() throws Exception {
        // Loops over a copy of the keys so removals inside the loop do not break iteration.
        for (String key : new ArrayList<>(SearchState.emsInfos.keySet())) {
            EmsInfo emsInfo = SearchState.emsInfos.get(key);
            if (emsInfo != null && StringUtils.isNotBlank(emsInfo.getVin())
                    && StringUtils.isNotBlank(emsInfo.getFileId()) && !emsInfo.getLineItems().isEmpty()) {
                SearchState.matchService.uploadFullEmsInfo(SearchState.shopId, SearchState.orgId, SearchState.vendorId,
                        emsInfo);
            }
            // If an upload throws, the exception leaves doInBackground before this removal, so
            // that entry and all later ones stay queued.
            SearchState.emsInfos.remove(key);
        }
        return true;
    }
}
