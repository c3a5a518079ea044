/*
 * Hosts an ExploreFragment for one channel, titled with the CHANNEL_NAME extra and keeping the
 * CHANNEL_ID extra in mChannel. onCreate places the fragment in the container when no channel is
 * stored or the stored one differs, and getChannel hands the stored id to other code. The home
 * button acts as back.
 */
package com.priritix.deepspace.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.priritix.deepspace.R;
import com.priritix.deepspace.ui.fragments.ExploreFragment;

public class ExploreActivity extends ActionBarActivity {
  public static final String CHANNEL_NAME = "channel_name";
  public static final String CHANNEL_ID = "channel_id";
  private String mChannel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_explore);
    Intent intent = getIntent();
    setTitle(intent.getStringExtra(CHANNEL_NAME));
    String channel = intent.getStringExtra(CHANNEL_ID);
    // A stored id equal to the incoming one leaves the current fragment in place; a different id,
    // or none stored, replaces it with a new LABEL fragment and stores the new id.
    if (mChannel != null) {
      if (!mChannel.equals(channel)) {
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, ExploreFragment.newInstance(ExploreFragment.LABEL)).
                commit();
        mChannel = channel;
      }
    } else {
      getSupportFragmentManager().beginTransaction().
              replace(R.id.container, ExploreFragment.newInstance(ExploreFragment.LABEL)).
              commit();
      mChannel = channel;
    }
    ActionBar actionBar = getSupportActionBar();
    actionBar.setElevation(3.6f);
    // Up navigation is handled in onOptionsItemSelected as a back press.
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Returns the id stored in onCreate, or null if the CHANNEL_ID extra was absent.
   */
  public String getChannel() {
    return mChannel;
  }
}
