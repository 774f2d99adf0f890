package com.google.zxing.j.b;

final class d_2 {

    // Penalty for runs of same-colored cells, counted over rows and columns.
    static int a(b matrix) {
        int horizontalPenalty = b(matrix, true);
        int verticalPenalty = b(matrix, false);

        return horizontalPenalty + verticalPenalty;
    }

    // Each run of five or more same-colored cells adds 3 plus its length beyond five.
    private static int b(b matrix, boolean isHorizontal) {
        int penalty = 0;
        // Horizontal reads array[i][j] along rows. Vertical reads array[j][i] along columns, with
        // the limits swapped to match.
        int iLimit = isHorizontal ? matrix.d() : matrix.e();
        int jLimit = isHorizontal ? matrix.e() : matrix.d();
        byte[][] array = matrix.c();
        for (int i = 0; i < iLimit; i++) {
            int numSameBitCells = 0;
            // -1 matches no cell, so the first cell of each line starts a run of 1.
            int prevBit = -1;
            for (int j = 0; j < jLimit; j++) {
                int bit = isHorizontal ? array[i][j] : array[j][i];
                if (bit == prevBit) {
                    numSameBitCells += 1;
                } else {
                    if (numSameBitCells >= 5) {
                        // For example, a run of 7 adds (7-5)+3 = 5.
                        penalty += (numSameBitCells - 5) + 3;
                    }
                    numSameBitCells = 1;
                }
                prevBit = bit;
            }
            // A run that reaches the end of the line is scored here, after the loop.
            if (numSameBitCells >= 5) {
                penalty += (numSameBitCells - 5) + 3;
            }
        }
        return penalty;
    }

    // Penalty of 40 for each 1:1:3:1:1 pattern with four light cells on either side.
    static int c(b matrix) {
        int numPenalties = 0;
        byte[][] array = matrix.c();
        int width = matrix.e();
        int height = matrix.d();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayY = array[y];
                // The bound check comes first so that x+6 is never read past the row.
                if (x + 6 < width &&
                    arrayY[x] == 1 &&
                    arrayY[x + 1] == 0 &&
                    arrayY[x + 2] == 1 &&
                    arrayY[x + 3] == 1 &&
                    arrayY[x + 4] == 1 &&
                    arrayY[x + 5] == 0 &&
                    arrayY[x + 6] == 1 &&
                    (d(arrayY, x - 4, x) || d(arrayY, x + 7, x + 11))) {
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
                    (e(array, x, y - 4, y) || e(array, x, y + 7, y + 11))) {
                        numPenalties += 1;
                }
            }
        }
        return numPenalties * 40;
    }

    private static boolean d(byte[] array, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; i++) {
            if (array[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean e(byte[][] array, int x, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; i++) {
            if (array[i][x] == 1) {
                return false;
            }
        }
        return true;
    }
}
