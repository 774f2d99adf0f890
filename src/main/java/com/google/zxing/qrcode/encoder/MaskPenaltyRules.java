/*
 * Scores a QR code matrix under two mask penalty rules, where a higher score is worse: runs of
 * same-coloured cells, and 1:0:1:1:1:0:1 patterns next to four light cells. Cells come from
 * matrix.getArray() as [y][x], with 1 meaning dark. Rule 1 scans the rows and then the columns
 * through one shared method. Rule 3 tests each cell as the start of a pattern in both directions
 * and uses two helpers that clip the four-cell light check at the matrix edge.
 */
package com.google.zxing.qrcode.encoder;

final class MaskPenaltyRules {

    // Penalty for runs of same-colored cells, counted over rows and columns.
    static int applyMaskPenaltyRule1(ByteMatrix matrix) {
        int horizontalPenalty = applyMaskPenaltyRule1Internal(matrix, true);
        int verticalPenalty = applyMaskPenaltyRule1Internal(matrix, false);

        return horizontalPenalty + verticalPenalty;
    }

    // Each run of five or more same-colored cells adds 3 plus its length beyond five.
    private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
        int penalty = 0;
        // For rows, i picks the row (y) and j walks across it; for columns, the roles swap.
        int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        for (int i = 0; i < iLimit; i++) {
            int numSameBitCells = 0;
            // -1 never equals a cell value, so the first cell of each line always starts a run of
            // 1.
            int prevBit = -1;
            for (int j = 0; j < jLimit; j++) {
                int bit = isHorizontal ? array[i][j] : array[j][i];
                if (bit == prevBit) {
                    numSameBitCells += 1;
                } else {
                    // A run of 7 adds (7 - 5) + 3 = 5 when it ends.
                    if (numSameBitCells >= 5) {
                        penalty += (numSameBitCells - 5) + 3;
                    }
                    numSameBitCells = 1;
                }
                prevBit = bit;
            }
            // A run reaching the end of the line is scored here, since no colour change closes it.
            if (numSameBitCells >= 5) {
                penalty += (numSameBitCells - 5) + 3;
            }
        }
        return penalty;
    }

    // Penalty of 40 for each 1:1:3:1:1 pattern with four light cells on either side.
    static int applyMaskPenaltyRule3(ByteMatrix matrix) {
        int numPenalties = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayY = array[y];
                // x + 6 < width keeps the seven cells inside the row; the light check covers cells
                // x-4..x-1 or x+7..x+10.
                if (x + 6 < width &&
                    arrayY[x] == 1 &&
                    arrayY[x + 1] == 0 &&
                    arrayY[x + 2] == 1 &&
                    arrayY[x + 3] == 1 &&
                    arrayY[x + 4] == 1 &&
                    arrayY[x + 5] == 0 &&
                    arrayY[x + 6] == 1 &&
                    (isWhiteHorizontal(arrayY, x - 4, x) || isWhiteHorizontal(arrayY, x + 7, x + 11))) {
                        numPenalties += 1;
                }
                if (y + 6 < height &&
                    array[y][x] == 1 &&
                    array[y + 1][x] == 0 &&
                    array[y + 2][x] == 1 &&
                    array[y + 3][x] == 1 &&
                    array[y + 4][x] == 1 &&
                    array[y + 5][x] == 0 &&
                    array[y + 6][x] == 1 &&
                    (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
                        numPenalties += 1;
                }
            }
        }
        // A pattern with light cells on both sides still counts once per direction.
        return numPenalties * 40;
    }

    /**
     * Checks the half-open range [from, to) clipped to the row, so cells past the edge count as
     * light; at x = 2, from -2 becomes 0 and only cells 0 and 1 are read.
     */
    private static boolean isWhiteHorizontal(byte[] array, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; i++) {
            if (array[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWhiteVertical(byte[][] array, int x, int from, int to) {
        from = Math.max(from, 0);
        // array.length is the height here, because rows are the outer index.
        to = Math.min(to, array.length);
        for (int i = from; i < to; i++) {
            if (array[i][x] == 1) {
                return false;
            }
        }
        return true;
    }
}
