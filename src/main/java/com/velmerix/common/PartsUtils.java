/*
 * Static helpers for parts data: status arithmetic, cleanup of part numbers and descriptions,
 * base-36 and code formatting, JDBC lookups and inserts of ids, bulk description lookup, and
 * checks on file names and MIME types. The find-or-insert helpers select by value first and insert
 * only on a miss. When the insert yields no key they select again. On failure they return null and
 * publish an ErrorReportEvent if a publisher is given.
 */
package com.velmerix.common;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class PartsUtils {

    private static final Logger log = LoggerFactory.getLogger(PartsUtils.class);
    /**
     * Reads three numbers from the key: all of it after the first three characters, the two
     * characters ending five before the end, and the last three as the divisor (000 becomes 7, so
     * there is no division by zero). For "XYZ0000100007" with wsId 5: 100007 / 7 = 14286, plus 1
     * and 5, gives 14292. Keys shorter than 7 characters, or with non-digits after the third,
     * throw an exception that is not caught here.
     */
    public static Long decodeNumber(Long wsId, String licenseKey){
        // skip the first three characters
        String key_num = licenseKey.substring(3);
        Long check_num = Long.valueOf(licenseKey.substring(licenseKey.length()-7,licenseKey.length()-5));
        Long key_div = Long.valueOf(licenseKey.substring(licenseKey.length()-3));
        if(key_div==0) key_div = 7L;
        Long key = Long.parseLong(key_num);
        Long status_num = key/key_div;
        status_num += check_num+wsId;
        return status_num;
    }

    /**
     * Takes the check number and divisor from the decimal text of wsId, at the positions
     * decodeNumber uses on a key. It then subtracts the check number and the id's digits after the
     * third divided by the divisor from status, and casts to int. For wsId 1234567 and status
     * "100": 100 - 12 - 4567/567 (8) = 80. Only NumberFormatException is caught, which leaves -9;
     * ids under 7 digits throw StringIndexOutOfBoundsException.
     */
    public static int computeStatus(String status, Long wsId){
        int insert_status = License.error.getStatus();
        try{
            String wsId_check = wsId.toString();
            Long check_num = Long.valueOf(wsId_check.substring(wsId_check.length()-7,wsId_check.length()-5));
            Long key_div = Long.valueOf(wsId_check.substring(wsId_check.length()-3));
            if(key_div==0) key_div = 7L;
            insert_status = (int) (Long.valueOf(status) - check_num-Long.parseLong(wsId.toString().substring(3))/key_div);
        }catch(NumberFormatException e){
            log.error(e.getMessage(), e);
        }
        return insert_status;
    }

    /*
    removes every char that appears in exclCharsStr
     */
    public static String removeChars(String data, String exclCharsStr){
        if (StringUtils.isBlank(data)) return  "";
        if (StringUtils.isBlank(exclCharsStr)) return  data;
        // Tests each UTF-16 char against exclCharsStr, so "a\"b" with a quote as the exclusion
        // gives "ab". Blank data, even whitespace-only, returns empty; blank exclusions return
        // data unchanged, so spaces alone cannot be excluded.
        return data.chars()
                .filter(c -> exclCharsStr.indexOf(c) == -1)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    /**
     * Keeps only letters, digits and #, strips leading zeros and #, strips trailing #, then
     * uppercases: "  #00ab-12#  " becomes "AB12". An input made only of zeros ends up empty.
     */
    public static String normalizePartNumber(String partsNumber){
        if (StringUtils.isBlank(partsNumber)) return  "";
        return partsNumber.trim()
                .replaceAll("[^a-zA-Z0-9#]", "")
                .replaceFirst("^[0#]*", "")
                .replaceFirst("#*$", "")
                .toUpperCase();
    }

    /**
     * Collapses whitespace runs, removes the quote constant and chops trailing asterisks before
     * the final trim: ' Bolt  "M8" ** ' passes through 'Bolt "M8" **', 'Bolt M8 **' and 'Bolt M8
     * ', and ends as 'Bolt M8'.
     */
    public static String cleanDescription(String desc){
        if (StringUtils.isBlank(desc)) return  "";

        desc = desc.trim()
                .replaceAll("\\s+", " ")
                .replace(Constants.REMOVE_FROM_PARTS_DESC, "");
        while (desc.endsWith("*")) desc = StringUtils.chop(desc);
        return removeChars(desc, Constants.REMOVE_FROM_PARTS_DESC).trim();
    }

    /**
     * The gap between trimmed lengths, relative to the shorter one: "abc" vs "abcdef" gives 3 / 3
     * = 1.0, while "a" vs "abcd" gives 3.0, so results can exceed 1. Both blank gives 0; exactly
     * one blank gives 1.
     */
    public static  double lengthDifference(String s1, String s2){
        if (StringUtils.isBlank(s1) && StringUtils.isBlank(s2)) return  0D;
        if (StringUtils.isBlank(s1) || StringUtils.isBlank(s2)) return 1D;
        if (s1.trim().length() == s2.trim().length()) return  0D;
        return 1D * Math.abs(s1.trim().length() - s2.trim().length()) / Math.min(s1.trim().length(), s2.trim().length());
    }

    public static String encodeBase36(long n) {
        StringBuilder sb = new StringBuilder();
        while (n > 0) {
            long remainder = n % 36;
            char digit = (remainder < 10) ? (char)('0' + remainder) : (char)('A' + remainder - 10);
            sb.insert(0, digit);
            n /= 36;
        }
        String idPart = sb.toString();
        // Pads to 6 characters, or to 9 once there are 7 or more digits; leftPad never truncates,
        // so 10 or more digits stay as they are. Zero or a negative n produces no digits and ends
        // as "AL-000-000".
        int paddedLength = idPart.length() <= 6 ? 6 : 9;
        idPart = StringUtils.leftPad(idPart, paddedLength, '0');
        // The lookahead adds a dash after each group of three except the last: 1295 is "ZZ",
        // padded to "0000ZZ", returned as "AL-000-0ZZ".
        return "AL-" + idPart.replaceAll("(.{3})(?!$)", "$1-");
    }
    public static String randomCode() {
        return  RandomStringUtils.random(4, true, true) + RandomStringUtils.random(8, true, false);
    }
    /**
     * Same rule as IdFormatter.formatCode: with code "WXYZ12345" and id 7 the tail "12345" is at
     * least 1 + 4 long, so the id overwrites its first digit, giving "WXYZ-7234-5".
     */
    public static String formatCode(String code, Long id) {
        if (StringUtils.isBlank(code) || code.length() < 4) {
            return randomCode();
        }

        String idStr = String.valueOf(id);
        String codePart2 = code.substring(4);

        // 检查长度是否符合预期
        if (codePart2.length() < idStr.length() || idStr.length() + 4 > codePart2.length()) {
            return code.substring(0, 4) + "-" + idStr + "-" + codePart2;
        }

        try {
            String modifiedString = idStr + codePart2.substring(idStr.length());
            return code.substring(0, 4) + "-" + modifiedString.substring(0, 4) + "-" + modifiedString.substring(4);
        } catch (Exception ignore) {
            return code.substring(0, 4) + "-" + idStr + "-" + codePart2;
        }
    }

    public static String buildKey (String value1, String value2, Long id){
        return value1+"--"+value2+"--"+id;
    }

    /**
     * Only value is bound as a parameter; table and column go into the SQL text as given. Returns
     * an existing id, else the key made by the insert, else the id found by a second select, else
     * null after logging and publishing the error.
     */
    public static Long findOrInsertId(JdbcTemplate jdbcTemplate,
                                      ApplicationEventPublisher errorReportEventService,
                                      String table,
                                      String column, String value) {
        Long id = null;
        String firstQuery = "select id from " + table + " where " + column + " = ?";
        try {
            // No match throws EmptyResultDataAccessException, which is the normal miss and is
            // ignored. Any other failure, such as several matching rows, is logged and also falls
            // through to the insert.
            id = jdbcTemplate.queryForObject(firstQuery, Long.class, value);
        } catch (EmptyResultDataAccessException noResult) {
        } catch (Exception e) {
            log.error("Failed to query (first try): " + firstQuery, e);
        }
        if (id != null) return id;

        KeyHolder keyHolder = new GeneratedKeyHolder();
        // With insert ignore, a value that already exists, for instance one added by another
        // writer since the select, inserts nothing and raises no error. It then generates no key,
        // which leads to the second select.
        String insertQuery = "insert ignore into " + table + " (" + column + ") values (?)";
        try {
            jdbcTemplate.update(connection -> {
                PreparedStatement ps = connection.prepareStatement(
                        insertQuery,
                        new String[]{"id"});
                ps.setString(1, value);
                return ps;
            }, keyHolder);

            Number insertedId = keyHolder.getKey();
            if (insertedId != null) {
                Long insertId = insertedId.longValue();
                log.info("Inserted id: {} for value: {} in table {}", insertId, value, table);
                return insertId;
            }

            // Second query
            try {
                return jdbcTemplate.queryForObject(firstQuery, Long.class, value);
            } catch (Exception ex) {
                log.error("Failed to query (second try): " + firstQuery, ex);
                // Rethrown so that the outer catch logs it, publishes the report and returns null.
                throw ex;
            }
        } catch (Exception e) {
            log.error("Failed to insert: " + insertQuery, e);
            if (errorReportEventService != null)
                errorReportEventService.publishEvent(new ErrorReportEvent("Failed to insert: " + insertQuery, e.getMessage() + " ******* data: " + value));
            return null;
        }
    }

    /**
     * Selects by column1 and value1 only; value2 is written on insert but never matched, so an
     * existing row with the same value1 is returned whatever its column2 holds.
     */
    public static Long findOrInsertIdByPair(JdbcTemplate jdbcTemplate,
                                      ApplicationEventPublisher errorReportEventService,
                                      String table,
                                      String column1, String value1, String column2, String value2) {
        Long id = null;
        String firstQuery = "select id from " + table + " where " + column1 + " = ?";
        try {
            id = jdbcTemplate.queryForObject(firstQuery, Long.class, value1);
        } catch (EmptyResultDataAccessException noResult) {
        } catch (Exception e) {
            log.error("Failed to query (first try): " + firstQuery, e);
        }
        if (id != null) return id;

        KeyHolder keyHolder = new GeneratedKeyHolder();
        String insertQuery = "insert ignore into " + table + " (" + column1 + ", " + column2 + ") values (?, ?)";
        try {
            jdbcTemplate.update(connection -> {
                PreparedStatement ps = connection.prepareStatement(
                        insertQuery,
                        new String[]{"id"});
                ps.setString(1, value1);
                ps.setString(2, value2);
                return ps;
            }, keyHolder);

            // When insert ignore adds no row, getKey returns null and this line throws
            // NullPointerException. That exception, like any other insert failure, reaches the
            // catch below and its second select.
            Long insertId = keyHolder.getKey().longValue();
            log.info("Inserted id: {} for value: {}, {} in table {}", insertId, value1, value2, table);
            return insertId;
        } catch (Exception e) {
            try {
                return jdbcTemplate.queryForObject(firstQuery, Long.class, value1);
            } catch (Exception ex) {
                log.error("Failed to query for insert: " + insertQuery + ", with second query try: " + firstQuery, ex);
                if (errorReportEventService != null)
                    errorReportEventService.publishEvent(new ErrorReportEvent("Failed to query for insert: " + insertQuery + ", with second query try: " + firstQuery, e.getMessage() + " ******* data: " + value1));
                return null;
            }
        }
    }

    public static Map<Long, Set<String>> findPartsByIds(NamedParameterJdbcTemplate jdbcTemplate, List<Long> ids) {
        return findPartsByIds(jdbcTemplate, ids, false);
    }

    /**
     * Maps each pn_clean_id to at most 50 distinct descriptions, taken in query order; ids with no
     * rows are left out of the map rather than mapped to empty sets. With addModelName, rows with
     * a nonzero model_id get a "[model name]" prefix, so one description can appear once per
     * model.
     */
    public static Map<Long, Set<String>> findPartsByIds(NamedParameterJdbcTemplate jdbcTemplate, List<Long> ids, boolean addModelName) {
        Map<Long, Set<String>> map = new HashMap<>();
        String query = addModelName ? "select distinct eps.pn_clean_id, model.name, epl.parts_desc, model.id as model_id from ems_parts_summary eps, ems_parts_list epl, model where eps.desc_id = epl.id and eps.pn_clean_id in (:ids) and eps.model_id = model.id order by eps.pn_clean_id, model.name, epl.parts_desc" :
                "select distinct eps.pn_clean_id, epl.parts_desc from ems_parts_summary eps, ems_parts_list epl where eps.desc_id = epl.id and eps.pn_clean_id in (:ids) order by eps.pn_clean_id, epl.parts_desc";
        jdbcTemplate.query(query, new MapSqlParameterSource("ids", ids),  rs -> {
            Long pk = rs.getLong("pn_clean_id");
            String desc = rs.getString("parts_desc");
            if (addModelName && rs.getLong("model_id") != 0) desc = "[" + rs.getString("name") + "]" + desc;
            Set<String> descs = map.computeIfAbsent(pk, aLong -> new HashSet<>());
            if (descs.size() < 50) descs.add(desc);
        });
        return map;
    }

    /**
     * Applies Windows naming rules: not blank, none of \ / : * ? " < > |, no control characters
     * below 32, not a reserved device name, not ending in a dot or space, and at most 255
     * characters. The reserved-name test matches the whole upper-cased name, so "con" fails but
     * "CON.txt" passes.
     */
    public static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return false;
        }
        final String invalidCharsRegex = "[\\\\/:*?\"<>|]";
        if (fileName.matches(".*" + invalidCharsRegex + ".*")) {
            return false;
        }
        for (char c : fileName.toCharArray()) {
            if (c < 32) {
                return false;
            }
        }
        final String invalidNamesRegex = "CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]";
        if (fileName.toUpperCase().matches(invalidNamesRegex)) {
            return false;
        }
        if (fileName.endsWith(".") || fileName.endsWith(" ")) {
            return false;
        }
        final int maxFileNameLength = 255;
        if (fileName.length() > maxFileNameLength) {
            return false;
        }
        return true;
    }

    /**
     * Accepts the types in isImageMimeType plus PDF, Word, Excel and plain text, by exact,
     * case-sensitive match, so "text/plain; charset=utf-8" fails. A null type throws
     * NullPointerException, because Set.of sets reject null lookups.
     */
    public static boolean isSupportedFileType(String mimeType) {
        // 支持图片、PDF和文档
        Set<String> supportedTypes = Set.of(
                "application/pdf",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain"
        );
        return isImageMimeType(mimeType) || supportedTypes.contains(mimeType);
    }

    public static boolean isImageMimeType(String mimeType) {
        Set<String> imageTypes = Set.of(
                "image/jpeg", "image/jpg", "image/png", "image/gif", 
                "image/webp", "image/bmp"
        );
        return imageTypes.contains(mimeType);
    }
    /**
     * 获取文件扩展名
     * @param fileName 文件名
     * @return 文件扩展名（包含点号）
     */
    private String getFileExtension(String fileName) {
        // Returns the text from the last dot on: "a.tar.gz" gives ".gz" and "name." gives ".";
        // null, or a name with no dot, gives an empty string.
        if (fileName != null && fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return "";
    }
}
