package com.velmerix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmerix.EmsSamples;
import com.velmerix.SearchState;
import com.velmerix.estimate.Estimation;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EstimateListTest {

    @TempDir
    Path dir;

    @Test
    void listsTheRecentEstimatesOfAnExportFolder() throws Exception {
        File folder = dir.toFile();
        EmsSamples.write(folder, "EST0001", 0, "TOYOTA", "4T1B11HK5KU000001", new Object[] {"FRT BUMPER COVER", "PAN", "52119-06986", "412.50", 1});
        EmsSamples.write(folder, "EST0002", 20, "HONDA", "2HGFC2F59KH000002", new Object[] {"HOOD", "PAN", "60100-TBA-A00", "300", 1});

        // as EstimateTabs.refreshEstimates reads a source folder: the default load period is 3 days
        Pair<List<File>, Map<String, List<File>>> files = EmsFileProcessor.loadRecentEnvFiles(
                folder.getPath(), SearchState.pageSizeIndex, SearchState.dateRangeIndex, false);
        assertEquals(1, files.getLeft().size());
        Estimation estimate = EmsFileProcessor.readEstimate(files.getLeft().get(0), files.getRight());

        assertEquals("EST0001.ENV", estimate.getFileName());
        assertEquals("TOYOTA", estimate.getMake());
        assertEquals("4T1B11HK5KU000001", estimate.getVin());
        assertEquals("ACME INSURANCE", estimate.getInsuranceCompany());
    }
}
