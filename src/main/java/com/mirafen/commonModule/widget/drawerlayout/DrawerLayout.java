/*
 * A vertical LinearLayout used as a drawer: child 0 stays visible as the handle while every later
 * child toggles between VISIBLE and GONE. setInitialState changes visibility without notifying,
 * whereas openDrawer and closeDrawer also call the listener when one is set, even if the state is
 * unchanged.
 */
package com.mirafen.commonModule.widget.drawerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 上下抽屉：第一个子 View 是把手，始终显示；打开时显示其余子 View，关闭时收起。
 */
public class DrawerLayout extends LinearLayout {

    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPENED = 1;

    /**
     * Starts true without touching children, so they keep their layout visibility until a state
     * method runs.
     */
    private boolean opened = true;
    private DrawerListener drawerListener;

    public DrawerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setInitialState(int state) {
        applyState(state == STATE_OPENED);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.drawerListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openDrawer() {
        applyState(true);
        if (drawerListener != null) drawerListener.drawerOpened();
    }

    public void closeDrawer() {
        applyState(false);
        if (drawerListener != null) drawerListener.drawerClosed();
    }

    private void applyState(boolean open) {
        opened = open;
        // Starting at 1 skips the handle; children added afterwards are not updated until the next
        // state change.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    public interface DrawerListener {
        void drawerOpened();

        void drawerClosed();
    }
}
