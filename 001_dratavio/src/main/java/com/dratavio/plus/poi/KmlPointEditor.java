/*
 * Adds and deletes single point placemarks in the user's KML files under
 * content/userdata/poi of the iGO folder (every *.kml there except the generated DLX_allow.kml).
 * The files are edited in place: PointCatalog locates folders and placemarks by byte offset, an
 * add inserts one Placemark before the closing tag of the category's folder, and a delete cuts
 * out exactly one placemark found within two units of the requested position. A plan records the
 * file's SHA-256, so apply refuses a file changed in between, and every write is read back and
 * checked. Each applied command leaves a small receipt named after its command id, so a command
 * that is delivered again is replayed as already applied instead of being done twice. Messages
 * are the Russian texts KmlDisplayText translates.
 */
package com.dratavio.plus.poi;

import com.dratavio.share.core.Store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Exact add/delete of one KML point for a point-edit command. */
public final class KmlPointEditor {
    private final Path igoRoot;

    /**
     * Rejects a missing or non-directory root, then stores its real path with symlinks resolved,
     * so every KML file and receipt below is resolved from one fixed location.
     */
    public KmlPointEditor(Path igoRoot) throws IOException {
        if (igoRoot == null || !Files.isDirectory(igoRoot)) throw new IOException("Не задана папка iGO");
        this.igoRoot = igoRoot.toRealPath();
    }

    public static final class Request {
        public final String action, category, name, group, commandId;
        /**
         * Coordinates are integers in PointCatalog.UNITS per degree; planAdd divides by UNITS to
         * write decimal degrees.
         */
        public final long latRaw, lonRaw;

        public Request(String action, String category, long latRaw, long lonRaw, String name,
                String group, String commandId) {
            this.action = action; this.category = category; this.latRaw = latRaw; this.lonRaw = lonRaw;
            this.name = name; this.group = group; this.commandId = commandId;
        }
    }

    /** One placemark that a delete could remove. */
    public static final class Candidate {
        /**
         * True when any of the placemark's name alternatives equals the requested name after
         * PointCatalog.normalizeName on both sides.
         */
        public final boolean nameMatched;
        final Path file;
        final String fileSha256;
        final PointCatalog.Point point;

        Candidate(Path file, String fileSha256, PointCatalog.Point point, boolean nameMatched) {
            this.file = file; this.fileSha256 = fileSha256; this.point = point; this.nameMatched = nameMatched;
        }
    }

    /** A checked change of one file, applied only while the file still has fileSha256. */
    public static final class Plan {
        final Request request;
        final Path file;
        final String fileSha256;
        /**
         * The byte range start..end of the file is replaced by insert: an add has start equal to
         * end and inserts, and a delete has an empty insert and cuts.
         */
        final int start, end;
        final byte[] insert;

        Plan(Request request, Path file, String fileSha256, int start, int end, byte[] insert) {
            this.request = request; this.file = file; this.fileSha256 = fileSha256;
            this.start = start; this.end = end; this.insert = insert;
        }
    }

    public static final class Result {
        public final List<String> warnings;
        public final boolean alreadyApplied;
        public final String action;
        /**
         * One after a real apply, zero when a receipt is replayed.
         */
        public final int changedPoints;

        Result(List<String> warnings, boolean alreadyApplied, String action, int changedPoints) {
            this.warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
            this.alreadyApplied = alreadyApplied; this.action = action; this.changedPoints = changedPoints;
        }
    }

    /** The result of an earlier run of the same command id, or null when it never ran. */
    public Result replay(Request request) throws IOException {
        // Without a receipt file the command counts as new and the caller goes on to plan it.
        Path receipt = receipt(request);
        if (!Files.isRegularFile(receipt)) return null;
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(receipt), StandardCharsets.UTF_8));
            // Two ids whose hashes give the same receipt name are told apart here by the id stored
            // inside the receipt.
            if (!request.commandId.equals(saved.getString("command_id")))
                throw new IOException("Идентификатор запроса уже использован другой операцией");
            // A replay carries no warnings and reports no changed points, because nothing is
            // written again.
            return new Result(Collections.emptyList(), true, saved.getString("action"), 0);
        } catch (JSONException e) {
            throw new IOException("Повреждена квитанция операции: " + receipt.getFileName());
        }
    }

    public Plan planAdd(Request request) throws IOException {
        if (!"add".equals(request.action)) throw new IOException("Ожидалась команда добавления точки");
        String folder = folderName(request.category);
        // A null name is rejected here too, with the same message as an over-long one.
        if (request.name == null || request.name.length() > 512) throw new IOException("Название точки длиннее 512 символов");
        Path found = null;
        PointCatalog.Folder target = null;
        PointCatalog targetCatalog = null;
        List<Path> files = files();
        // Every file is searched to the end, not stopped at the first hit, so a second folder of
        // the same name in any file is caught.
        for (Path file : files) {
            PointCatalog catalog = PointCatalog.read(Files.readAllBytes(file), request.latRaw, request.lonRaw);
            for (PointCatalog.Folder candidate : catalog.folders) {
                // Document-level entries are skipped, and the folder name must match exactly,
                // including case.
                if (candidate.document || !folder.equals(candidate.name)) continue;
                // A second matching folder, or a first one that is unbalanced or self-closing,
                // aborts the whole add.
                if (target != null || !candidate.balanced || candidate.selfClosing)
                    throw new IOException("В " + file.getFileName() + " несколько папок «" + folder + "»; добавление неоднозначно");
                found = file; target = candidate; targetCatalog = catalog;
            }
        }
        if (target == null) throw new IOException("В KML нет папки «" + folder + "»");
        // The name is escaped, and KML order is longitude then latitude; Locale.US keeps the
        // decimal point a dot in every locale.
        String placemark = "<Placemark><name>" + escape(request.name) + "</name><Point><coordinates>"
                + String.format(Locale.US, "%.8f,%.8f,0", request.lonRaw / (double) PointCatalog.UNITS,
                        request.latRaw / (double) PointCatalog.UNITS)
                + "</coordinates></Point></Placemark>\n";
        // Start and end are both the closing tag's offset, so the placemark is inserted just
        // before it, encoded in the file's own charset.
        return new Plan(request, found, targetCatalog.sha256, target.closeStart, target.closeStart,
                placemark.getBytes(targetCatalog.charset));
    }

    /**
     * Every point of every file becomes a candidate, matched by name or not; choosing one is left
     * to the caller.
     */
    public List<Candidate> findDeleteCandidates(Request request) throws IOException {
        List<Candidate> candidates = new ArrayList<>();
        String wanted = PointCatalog.normalizeName(request.name);
        for (Path file : files()) {
            PointCatalog catalog = PointCatalog.read(Files.readAllBytes(file), request.latRaw, request.lonRaw);
            for (PointCatalog.Point point : catalog.points) {
                boolean named = false;
                for (String alternative : point.nameAlternatives)
                    named |= PointCatalog.normalizeName(alternative).equals(wanted);
                candidates.add(new Candidate(file, catalog.sha256, point, named));
            }
        }
        return candidates;
    }

    public Plan planDelete(Request request, Candidate candidate) throws IOException {
        if (!"delete".equals(request.action)) throw new IOException("Ожидалась команда удаления точки");
        if (candidate == null) throw new IOException("Не выбрана точка для удаления");
        byte[] bytes = Files.readAllBytes(candidate.file);
        // The file is hashed again, so a candidate chosen from an older read of the file cannot
        // cut the wrong bytes.
        if (!candidate.fileSha256.equals(PointCatalog.sha256(bytes, 0, bytes.length)))
            throw new IOException("KML изменился после выбора точки. Повторите выбор");
        int start = candidate.point.start, end = candidate.point.end;
        // A placemark alone on its line takes its indentation and line end with it.
        int lineStart = start;
        while (lineStart > 0 && (bytes[lineStart - 1] == ' ' || bytes[lineStart - 1] == '\t')) lineStart--;
        int lineEnd = end;
        // A CR after the placemark is stepped over, so a CRLF line end is handled like LF.
        if (lineEnd < bytes.length && bytes[lineEnd] == '\r') lineEnd++;
        // The line is only widened when the placemark stands alone on it: for "
        // <Placemark>…</Placemark>\r\n" the two spaces and the CRLF go too, while text before or
        // after it on the same line leaves just the placemark's own bytes cut.
        if ((lineStart == 0 || bytes[lineStart - 1] == '\n') && lineEnd < bytes.length && bytes[lineEnd] == '\n') {
            start = lineStart;
            end = lineEnd + 1;
        }
        return new Plan(request, candidate.file, candidate.fileSha256, start, end, new byte[0]);
    }

    public Result apply(Plan plan) throws IOException {
        // The hash is checked again at write time, because the file may change between planning
        // and applying.
        byte[] before = Files.readAllBytes(plan.file);
        if (!plan.fileSha256.equals(PointCatalog.sha256(before, 0, before.length)))
            throw new IOException("KML изменился перед сохранением. Повторите операцию");
        // For example a 1000-byte file with start 400, end 460 and an empty insert gives 940
        // bytes; an add of 80 bytes at 400..400 gives 1080.
        byte[] after = new byte[before.length - (plan.end - plan.start) + plan.insert.length];
        System.arraycopy(before, 0, after, 0, plan.start);
        System.arraycopy(plan.insert, 0, after, plan.start, plan.insert.length);
        System.arraycopy(before, plan.end, after, plan.start + plan.insert.length, before.length - plan.end);
        Request request = plan.request;
        // Both versions are parsed and their valid point counts compared, so the edit must change
        // exactly one valid point and nothing else the parser counts.
        PointCatalog expected = PointCatalog.read(after, request.latRaw, request.lonRaw);
        PointCatalog previous = PointCatalog.read(before, request.latRaw, request.lonRaw);
        int change = expected.validPointCount - previous.validPointCount;
        // An add must also raise the count of all points by exactly one; a delete is only checked
        // on the valid count.
        if ("add".equals(request.action) ? change != 1 || expected.points.size() != previous.points.size() + 1 : change != -1)
            throw new IOException("add".equals(request.action)
                    ? "Проверка добавленного Placemark не пройдена; файл не изменён"
                    : "Нельзя удалить эту точку без изменения соседней разметки");
        Store.atomic(plan.file, after);
        // The file is read back and compared byte for byte with what was meant to be written.
        byte[] written = Files.readAllBytes(plan.file);
        if (!java.util.Arrays.equals(after, written)) throw new IOException("Проверка записанного KML не пройдена");
        try {
            // The receipt is written only after the file has passed the read-back check, and
            // records the new file hash.
            Store.atomic(receipt(request), new JSONObject().put("command_id", request.commandId)
                    .put("action", request.action).put("file", plan.file.getFileName().toString())
                    .put("sha256", expected.sha256).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Повреждена квитанция операции", e);
        }
        // Warnings come from parsing the edited file, not the old one.
        return new Result(expected.warnings, false, request.action, 1);
    }

    /**
     * The receipt name is the SHA-256 of the command id, so any id maps to a plain file name.
     */
    private Path receipt(Request request) throws IOException {
        // An empty or missing id is refused, so every receipt belongs to a real command id.
        if (request.commandId == null || request.commandId.isEmpty())
            throw new IOException("Отсутствует или повреждён идентификатор запроса");
        byte[] id = request.commandId.getBytes(StandardCharsets.UTF_8);
        // Receipts live in a hidden folder beside poi, so they are never listed as KML files.
        return igoRoot.resolve("content").resolve("userdata").resolve(".dratavio-point-edits")
                .resolve(PointCatalog.sha256(id, 0, id.length) + ".json");
    }

    private List<Path> files() throws IOException {
        Path poi = igoRoot.resolve("content").resolve("userdata").resolve("poi");
        List<Path> files = new ArrayList<>();
        // A missing poi folder is not an error by itself; it ends as the empty-list error below.
        if (Files.isDirectory(poi))
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(poi)) {
                for (Path file : stream) {
                    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    // The name is lower-cased first, so DLX_allow.KML and any case of the .kml
                    // extension are treated alike; symbolic links are skipped.
                    if (name.endsWith(".kml") && !name.equals("dlx_allow.kml") && Files.isRegularFile(file)
                            && !Files.isSymbolicLink(file)) files.add(file);
                }
            }
        if (files.isEmpty()) throw new IOException("KML не найден: " + poi);
        // Sorting fixes the order of files, and so the order of delete candidates, from one run to
        // the next.
        Collections.sort(files);
        return files;
    }

    /** The folder of each category, named as the navigation shows it. */
    private static String folderName(String category) throws IOException {
        // These names are compared case-sensitively with folder names in planAdd.
        if ("parking".equals(category)) return "Parking";
        if ("autohof".equals(category)) return "Autohof";
        if ("industrial".equals(category)) return "Promzona";
        if ("tir_market".equals(category)) return "TIR Supermarket";
        throw new IOException("Неизвестная категория точки: " + category);
    }

    /**
     * The ampersand is replaced first, so the entities added after it are not escaped a second
     * time.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
