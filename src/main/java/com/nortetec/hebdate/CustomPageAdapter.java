/*
 * Lets a ViewPager show LinearLayout-based pages that subclasses build in createItem, reusing
 * views where possible. instantiateItem only queues the new item in pendingItems, and finishUpdate
 * then adds the queued items to the container and moves them to attachedItems. destroyItem
 * detaches a page and keeps up to four for reuse. notifyDataSetChanged marks every attached item
 * with POSITION_NONE, so getItemPosition makes the pager destroy and rebuild those pages.
 */
package com.nortetec.hebdate;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class CustomPageAdapter extends PagerAdapter {

  /**
   * recycledItem is null when nothing is buffered, otherwise a detached page that the
   * implementation may refill and return instead of building a new one.
   */
  public abstract CustomPageAdapterItem createItem(int position, CustomPageAdapterItem recycledItem);

  private final int maxRecycled = 4;
  ArrayList<CustomPageAdapterItem> pendingItems = new ArrayList<CustomPageAdapterItem>();
  ArrayList<CustomPageAdapterItem> attachedItems = new ArrayList<CustomPageAdapterItem>(5);
  ArrayList<CustomPageAdapterItem> recycledItems = new ArrayList<CustomPageAdapterItem>(maxRecycled);
  View primaryView;
  
  public CustomPageAdapter() {
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    CustomPageAdapterItem item = (CustomPageAdapterItem)object;
    container.removeView(item);
    attachedItems.remove(item);
    // Once four items are buffered, further destroyed items are simply dropped.
    if( recycledItems.size() < maxRecycled ) {
      recycledItems.add(item);
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    // items created in instantiateItem are attached to the container here
    for( int c=pendingItems.size()-1; c>=0; c-- ) {
      CustomPageAdapterItem item = pendingItems.remove(c);
      container.addView(item);
      attachedItems.add(item);
    }
  }

  @Override
  public int getItemPosition(Object object) {
    CustomPageAdapterItem item = (CustomPageAdapterItem)object;
    // Returns the position set in instantiateItem, or POSITION_NONE after notifyDataSetChanged,
    // which tells the pager to recreate the page.
    return item.getPosition();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    CustomPageAdapterItem reusableItem = null;
    int bufferSize = recycledItems.size();
    StringBuilder logMsg = new StringBuilder("Creating position: ").append(position).append("  Buffer Size: ").append(bufferSize);
    if( bufferSize > 0 ) {
      // Takes the last buffered item, so removal does not shift the list.
      reusableItem = recycledItems.remove(bufferSize-1);
    }
    CustomPageAdapterItem item = createItem(position, reusableItem);
    item.setPosition(position);
    pendingItems.add(item);
    return item;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Each page object is itself the view, so an identity check is enough.
    return (CustomPageAdapterItem)object == view;
  }

  
  @Override
  public void notifyDataSetChanged() {
    for( CustomPageAdapterItem item : attachedItems ) {
      if( item != null ) {
        item.setPosition(POSITION_NONE);
      }
    }
    super.notifyDataSetChanged();
  }

  @Override
  public void setPrimaryItem (ViewGroup container, int position, Object object) {
    primaryView = (View)object;
  }
  
  @Override
  public void startUpdate(ViewGroup container) {
  }

  public static abstract class CustomPageAdapterItem extends LinearLayout {
    
    public CustomPageAdapterItem(Context context) {
      super(context);
    }
    
    abstract void setPosition(int position);
    
    abstract int getPosition();
  }
}
