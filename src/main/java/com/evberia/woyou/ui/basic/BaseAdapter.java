package com.evberia.woyou.ui.basic;

/**
 * The app's base for plain list adapters. It adds nothing to android.widget.BaseAdapter; its
 * subclasses implement the usual adapter methods themselves.
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter {
}
