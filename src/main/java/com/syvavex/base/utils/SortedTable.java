/*
 * Wraps an inflated ListView with id mainBody, plus an optional header that supplies the sort
 * comparator and receives the list's adapter. The list view is found only in onFinishInflate, so
 * the adapter methods and setHeader work only after inflation.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallAdapter;

import java.util.Comparator;

public class SortedTable<T> extends LinearLayout {
  public interface ISortedTable<T> {
    public void setAdapter(Adapter a);

    public Comparator<? super T> getHeader();
  }

  ISortedTable<T> header = null;


  public Comparator<? super T> getComparator() {
    // Null when no header has been set.
    return (header == null) ? null : header.getHeader();
  }


  public SortedTable(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SortedTable(Context context) {
    super(context, null);
  }

  public void setHeader(ISortedTable<T> h) {
    header = h;
    // The header gets whatever adapter the list holds at this moment; an adapter set later is not
    // passed on.
    h.setAdapter(getAdapter());
  }

  ListView listview;
  MainHallAdapter adapter;

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    listview = findViewById(R.id.mainBody);
  }

  public void setAdapter(ListAdapter adapter) {
    listview.setAdapter(adapter);
  }

  public ListAdapter getAdapter() {
    return listview.getAdapter();
  }

  public ListView getListView() {
    return listview;
  }
}
