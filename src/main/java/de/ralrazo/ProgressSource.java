/*
 * Supplies a progress fraction that ProgressUpdater turns into a percentage.
 */
package de.ralrazo;

interface ProgressSource {
    float getProgress();
}
