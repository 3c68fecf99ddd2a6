/*
 * Refreshes cached parts-search results in SearchState on a SwingWorker background thread. It
 * first drops vehicles last modified over six hours ago, then visits each active vehicle. When one
 * of that vehicle's parts has an upper-cased type in Global.UPLOAD_TYPES, it calls collectParts
 * and stores the results under the vehicle key. Each visited vehicle is then marked inactive. A
 * listener passed to the two-argument constructor is told afterwards, with that constructor's key;
 * the no-argument form notifies no one.
 */
package com.velmerix.sync;

import com.velmerix.SearchState;
import com.velmerix.common.Global;
import com.velmerix.gui.estimate.LineItemTableModel;
import com.velmerix.parts.EmsPartsMatchDto;
import com.velmerix.ui.EmsVehicleDto;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * searches matching parts for active vehicles and caches the results
 */
public class EmsUploadTask extends SwingWorker<Boolean, Integer> {

    private static final Logger LOG = LoggerFactory.getLogger(EmsUploadTask.class);

    private final LineItemTableModel listener;

    private final String vehicleKey;

    public EmsUploadTask(LineItemTableModel listener, String vehicleKey) {
        this.listener = listener;
        this.vehicleKey = vehicleKey;
    }

    public EmsUploadTask() {
        listener = null;
        vehicleKey = null;
    }

    @Override
    protected Boolean doInBackground() throws Exception {

        // remove old vin entries
        SearchState.vehicleDtos.entrySet()
                .removeIf(e -> e.getValue().getLastModified().isBefore(LocalDateTime.now().minusHours(6)));

        // Iterates over a copy of the keys because the loop body can remove entries from the map.
        for (String key : new ArrayList<>(SearchState.vehicleDtos.keySet())) {
            EmsVehicleDto dto = SearchState.vehicleDtos.get(key);
            if (dto == null || !dto.getIsActive()) {
                continue;
            }
            // A failure for one vehicle is logged, and the loop goes on to the next vehicle.
            try {
                // only vehicles with an uploadable part type are searched
                if (dto.getPartsItemList().stream()
                        .anyMatch(p -> Global.UPLOAD_TYPES.contains(p.getType().toUpperCase()))) {
                    LOG.info("searching parts for {}", key);
                    EmsPartsMatchDto partsMatches = SearchState.matchService.collectParts(SearchState.shopId,
                            SearchState.orgId, SearchState.vendorId, dto.setDoSearch(true));
                    // A null result leaves the caches from any earlier search for this key in
                    // place.
                    if (partsMatches != null) {
                        LOG.info("matching parts search finished");
                        SearchState.partsByKey.put(key, partsMatches.getParts());
                        SearchState.allowChangePrices.put(key, partsMatches.getAllowChangePrice());
                        SearchState.inventoryWithPictures.put(key, partsMatches.getInventoryWithPicture());
                        SearchState.newParts.put(key, partsMatches.getNewParts());
                        SearchState.clientInfos.putAll(partsMatches.getClients());
                        SearchState.vendorInfos.putAll(partsMatches.getVendors());
                        SearchState.pnMappings.putAll(partsMatches.getPnMapping());
                        SearchState.amPriceMappings.put(key, partsMatches.getAmPriceMapping());
                        SearchState.pnAltMappings.putAll(partsMatches.getPnAltMapping());
                        // For vin V1 and file a.ems the prefix is V1_a.ems_, and an invoice for
                        // part number P7 lands under V1_a.ems_P7. Old keys with the prefix are
                        // cleared first, so invoices absent from this result do not linger.
                        String baseKey = dto.getVin() + "_" + dto.getFileName() + "_";
                        SearchState.orderedInvoices.keySet().removeIf(k -> k.startsWith(baseKey));
                        Map<String, List<EmsPartsMatchDto.OrderedInvoice>> invoices = new HashMap<>();
                        for (EmsPartsMatchDto.OrderedInvoice inv : partsMatches.getOrderedInvoices()) {
                            invoices.computeIfAbsent(baseKey + inv.getPn(), k -> new ArrayList<>()).add(inv);
                        }
                        SearchState.orderedInvoices.putAll(invoices);
                    }
                }
            } catch (Exception ex) {
                LOG.error("failed to upload ems", ex);
            }
            // Runs whether the search succeeded, failed or was skipped, so the vehicle is not
            // searched again until something reactivates it.
            dto.setIsActive(false);
            if (dto.getFromTask()) {
                SearchState.vehicleDtos.remove(key);
            }
        }
        // Called on the background thread, not on the Swing event thread.
        if (listener != null) {
            listener.onMatchesLoaded(vehicleKey);
        }
        return true;
    }

}
