/*
 * Single-method callback that is handed a stage number as an int.
 */
package app.unity.launcher;

public interface StageChangeListener {
    void onStageChange(int stage);
}
