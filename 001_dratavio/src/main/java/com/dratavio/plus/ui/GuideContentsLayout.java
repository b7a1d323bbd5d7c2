/*
 * Splits contents cards, laid out in rows of a fixed column count, into consecutive groups whose
 * stacked height fits a viewport, keeping every card in its original order. The constructor
 * computes row heights, decides whether an intro block fits, then fills groups greedily row by
 * row. Groups are exposed as entry index ranges and heights, with out-of-range group numbers
 * clamped.
 */
package com.dratavio.plus.ui;

import java.util.ArrayList;
import java.util.List;

/** Contents cards are grouped to fit visible height without changing their number or order. */
public final class GuideContentsLayout {
    public final int columns;
    public final int availableHeight;
    public final int introHeight;
    public final int introGap;
    private final int[] rowHeights;
    private final int[] starts;
    private final int[] ends;
    private final int[] heights;

    public GuideContentsLayout(int[] cardHeights, int maxColumns, int viewportHeight,
            int contentsHeight, int gap, int topSpacer) {
        if (cardHeights == null || cardHeights.length == 0) throw new IllegalArgumentException("No contents cards");
        // Never more columns than cards and never fewer than one.
        columns = Math.max(1, Math.min(maxColumns, cardHeights.length));
        int safeGap = Math.max(0, gap);
        availableHeight = Math.max(1, viewportHeight - Math.max(0, topSpacer));
        int rows = (cardHeights.length + columns - 1) / columns;
        rowHeights = new int[rows];
        int tallestCard = 0;
        for (int entry = 0; entry < cardHeights.length; entry++) {
            int row = entry / columns;
            rowHeights[row] = Math.max(rowHeights[row], Math.max(1, cardHeights[entry]));
            tallestCard = Math.max(tallestCard, rowHeights[row]);
        }
        // The intro is kept only if it fits with its gap and the tallest row; otherwise
        // introHeight and introGap are 0. Long arithmetic keeps large heights from overflowing.
        introHeight = (contentsHeight <= 0 || (long) contentsHeight + safeGap + tallestCard > availableHeight)
                ? 0 : contentsHeight;
        introGap = introHeight > 0 ? safeGap : 0;
        int introSpace = introHeight + introGap;

        ArrayList<Integer> groupStarts = new ArrayList<>();
        ArrayList<Integer> groupEnds = new ArrayList<>();
        ArrayList<Integer> groupHeights = new ArrayList<>();
        int currentHeight = introSpace;
        int currentStart = 0;
        for (int row = 0; row < rows; row++) {
            // Rows are capped to the space left after the intro, so every group can hold at least
            // one row.
            rowHeights[row] = Math.min(rowHeights[row], Math.max(1, availableHeight - introSpace));
            int rowContribution = rowHeights[row] + (row > currentStart ? safeGap : 0);
            // A row opens a new group only when the current group already holds a row and adding
            // this row, with its gap, would exceed the available height. Example with gap 10, no
            // intro, available 250 and rows 100 each: 100, then 210, then 320 is too much, so the
            // third row starts a new group.
            if (row > currentStart && (long) currentHeight + rowContribution > availableHeight) {
                groupStarts.add(currentStart * columns);
                groupEnds.add(row * columns);
                groupHeights.add(currentHeight);
                currentStart = row;
                currentHeight = introSpace;
                rowContribution = rowHeights[row];
            }
            currentHeight += rowContribution;
        }
        groupStarts.add(currentStart * columns);
        // The last group always ends at the card count, which can fall mid-row when the last row
        // is not full.
        groupEnds.add(cardHeights.length);
        groupHeights.add(currentHeight);
        starts = values(groupStarts);
        ends = values(groupEnds);
        heights = values(groupHeights);
    }

    public int groups() { return starts.length; }
    public int start(int group) { return starts[clamp(group)]; }
    public int end(int group) { return ends[clamp(group)]; }
    public int height(int group) { return heights[clamp(group)]; }
    public int rowHeight(int entry) { return rowHeights[Math.max(0, Math.min(rowHeights.length - 1, entry / columns))]; }

    /**
     * Returns the first group whose end lies past the entry; entries beyond the last card map to
     * the last group.
     */
    public int groupForEntry(int entry) {
        for (int group = 0; group < ends.length; group++) if (entry < ends[group]) return group;
        return ends.length - 1;
    }

    private int clamp(int group) { return Math.max(0, Math.min(starts.length - 1, group)); }

    private static int[] values(List<Integer> source) {
        int[] result = new int[source.size()];
        for (int index = 0; index < result.length; index++) result[index] = source.get(index);
        return result;
    }
}
