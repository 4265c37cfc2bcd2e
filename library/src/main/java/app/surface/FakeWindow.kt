/*
 * Supplies a Window that does no real windowing. It never hands out a surface or an input queue,
 * discards content views, ignores panels, titles, drawables and feature settings, and reports
 * false to every dispatch and shortcut query. One FrameLayout created with the window stands in
 * for the decor view, the peeked decor view and the focused view, so callers that expect a
 * non-null View always get the same object. Colors and the volume stream read as 0, and saved
 * hierarchy state is an empty Bundle. FakeUnityActivity returns an instance of it from getWindow.
 */
package app.surface

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.InputQueue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

class FakeWindow(context: Context) : Window(context) {
    /**
     * Nothing in this class adds children to it, so it stays empty unless outside code fills it.
     */
    private val contentLayout = FrameLayout(context)

    /**
     * The callback is dropped, so this window never supplies a drawing surface.
     */
    override fun takeSurface(callback: SurfaceHolder.Callback2?) {
        // ignore
    }

    /**
     * No InputQueue is ever passed to the callback.
     */
    override fun takeInputQueue(callback: InputQueue.Callback?) {
        // ignore
    }

    override fun isFloating(): Boolean {
        return false
    }

    /**
     * All setContentView and addContentView variants discard what they are given, so the
     * placeholder layout is never changed by them.
     */
    override fun setContentView(layoutResID: Int) {
        // ignore
    }

    override fun setContentView(view: View?) {
        // ignore
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        // ignore
    }

    override fun addContentView(view: View?, params: ViewGroup.LayoutParams?) {
        // ignore
    }

    /**
     * Returning the placeholder instead of null gives focus queries a non-null View.
     */
    override fun getCurrentFocus(): View? {
        return contentLayout
    }

    /**
     * The inflater uses the context passed to the constructor, which is the ContextWrapper when
     * the window is built by FakeUnityActivity.
     */
    override fun getLayoutInflater(): LayoutInflater {
        return LayoutInflater.from(context)
    }

    override fun setTitle(title: CharSequence?) {
        // ignore
    }

    override fun setTitleColor(textColor: Int) {
        // ignore
    }

    override fun openPanel(featureId: Int, event: KeyEvent?) {
        // ignore
    }

    override fun closePanel(featureId: Int) {
        // ignore
    }

    override fun togglePanel(featureId: Int, event: KeyEvent?) {
        // ignore
    }

    override fun invalidatePanelMenu(featureId: Int) {
        // ignore
    }

    /**
     * Returning false reports that the shortcut was not consumed.
     */
    override fun performPanelShortcut(featureId: Int, keyCode: Int, event: KeyEvent?, flags: Int): Boolean {
        return false
    }

    override fun performPanelIdentifierAction(featureId: Int, id: Int, flags: Int): Boolean {
        return false
    }

    override fun closeAllPanels() {
        // ignore
    }

    override fun performContextMenuIdentifierAction(id: Int, flags: Int): Boolean {
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // ignore
    }

    override fun setBackgroundDrawable(drawable: Drawable?) {
        // ignore
    }

    override fun setFeatureDrawableResource(featureId: Int, resId: Int) {
        // ignore
    }

    override fun setFeatureDrawableUri(featureId: Int, uri: Uri?) {
        // ignore
    }

    override fun setFeatureDrawable(featureId: Int, drawable: Drawable?) {
        // ignore
    }

    override fun setFeatureDrawableAlpha(featureId: Int, alpha: Int) {
        // ignore
    }

    override fun setFeatureInt(featureId: Int, value: Int) {
        // ignore
    }

    override fun takeKeyEvents(get: Boolean) {
        // ignore
    }

    /**
     * Each superDispatch method returns false, so the window reports every key, touch, trackball
     * and motion event as unhandled.
     */
    override fun superDispatchKeyEvent(event: KeyEvent?): Boolean {
        return false
    }

    override fun superDispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return false
    }

    override fun superDispatchTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun superDispatchTrackballEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun superDispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return false
    }

    /**
     * getDecorView and peekDecorView return the same placeholder, never null.
     */
    override fun getDecorView(): View {
        return contentLayout
    }

    override fun peekDecorView(): View {
        return contentLayout
    }

    /**
     * A new empty Bundle on each call; restoreHierarchyState ignores whatever it receives.
     */
    override fun saveHierarchyState(): Bundle {
        return Bundle()
    }

    override fun restoreHierarchyState(savedInstanceState: Bundle?) {
        // ignore
    }

    override fun onActive() {
        // ignore
    }

    override fun setChildDrawable(featureId: Int, drawable: Drawable?) {
        // ignore
    }

    override fun setChildInt(featureId: Int, value: Int) {
        // ignore
    }

    override fun isShortcutKey(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun setVolumeControlStream(streamType: Int) {
        // ignore
    }

    /**
     * setVolumeControlStream stores nothing, so this reads 0 even after a stream was set.
     */
    override fun getVolumeControlStream(): Int {
        return 0
    }

    /**
     * The bar color setters store nothing, so both color getters return 0 even after a set call.
     */
    override fun getStatusBarColor(): Int {
        return 0
    }

    override fun setStatusBarColor(statusBarColor: Int) {
        // ignore
    }

    override fun getNavigationBarColor(): Int {
        return 0
    }

    override fun setNavigationBarColor(navigationBarColor: Int) {
        // ignore
    }

    override fun setDecorCaptionShade(decorCaptionShade: Int) {
        // ignore
    }

    override fun setResizingCaptionDrawable(drawable: Drawable?) {
        // ignore
    }

    override fun alwaysReadCloseOnTouchAttr() {
        // ignore
    }

    override fun clearContentView() {
        // ignore
    }

    override fun onMultiWindowModeChanged() {
        // ignore
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // ignore
    }
}
