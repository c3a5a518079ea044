/*
 * Builds the settings page around one stored profile. onCreateView binds the header views and
 * makes this fragment the single click listener for the avatar and five rows. onStart reads the
 * profile again and fills the header through updateProfile. onClick either opens a settings screen
 * or, for the avatar, asks the host activity to pick an image. The host then hands a local preview
 * back through setAvatar. mCurrentUser is shared by onStart, onClick and updateProfile, so the
 * avatar click and the header both follow the last profile read.
 */
package com.priritix.deepspace;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.ui.activities.AboutActivity;
import com.priritix.deepspace.ui.activities.AccountActivity;
import com.priritix.deepspace.ui.activities.OfflineRadiosManagerActivity;
import com.priritix.deepspace.utils.PrefHelper;

/**
 * PresentActivity's fourth page: the user's profile header (background, avatar, username) under
 * the transparent toolbar, and rows that open the account, quality, offline radios, migration
 * and about screens.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Header views are set in onCreateView and read by updateProfile and setAvatar.
     */
    ImageView mBackground;
    ImageView mAvatar;
    TextView mUsername;
    /**
     * Profile read from preferences in onStart. When none is stored it is null, the header is left
     * untouched and avatar clicks are ignored.
     */
    private User mCurrentUser;

    /**
     * Takes no arguments, because the page reads everything it shows from the stored profile.
     */
    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        mBackground = (ImageView) v.findViewById(R.id.settings_background);
        mAvatar = (ImageView) v.findViewById(R.id.settings_avatar);
        mUsername = (TextView) v.findViewById(R.id.settings_username);

        // Every clickable view shares this fragment as its listener, and onClick tells them apart
        // by id.
        mAvatar.setOnClickListener(this);
        v.findViewById(R.id.settings_account).setOnClickListener(this);
        v.findViewById(R.id.settings_quality).setOnClickListener(this);
        v.findViewById(R.id.settings_offline_radios).setOnClickListener(this);
        v.findViewById(R.id.settings_migration).setOnClickListener(this);
        v.findViewById(R.id.settings_about).setOnClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored profile is read on every start, so a new avatar (UploadAvatarService) or a
        // binding made in AccountActivity shows when the page comes back.
        mCurrentUser = PrefHelper.getUserProfile(getActivity());
        updateProfile();
    }

    /**
     * Called by PresentActivity with the local preview of the picked image while
     * UploadAvatarService uploads it.
     */
    public void setAvatar(Bitmap bitmap) {
        // The view is null before onCreateView runs, so a preview that arrives earlier is dropped.
        if (mAvatar != null) {
            mAvatar.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through and do nothing.
        switch (v.getId()) {
            case R.id.settings_avatar:
                // Visitors have no upload token, so only signed-in users can change the avatar.
                if (mCurrentUser != null && !mCurrentUser.isVisitor()) {
                    // ACTION_PICK on the external images table lets the user choose any stored
                    // picture.
                    Intent pick = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Started from the activity: a v4 Fragment's own startActivityForResult
                    // rewrites the request code, and PresentActivity.onActivityResult matches
                    // ACTION_SELECT_IMG.
                    getActivity().startActivityForResult(pick, PresentActivity.ACTION_SELECT_IMG);
                }
                break;
            case R.id.settings_account:
                startActivity(new Intent(getActivity(), AccountActivity.class));
                break;
            case R.id.settings_quality:
                startActivity(new Intent(getActivity(), QualityActivity.class));
                break;
            case R.id.settings_offline_radios:
                // No action, so OfflineRadiosManagerActivity shows its up arrow.
                startActivity(new Intent(getActivity(), OfflineRadiosManagerActivity.class));
                break;
            case R.id.settings_migration:
                startActivity(new Intent(getActivity(), MigrationActivity.class));
                break;
            case R.id.settings_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
        }
    }

    private void updateProfile() {
        // Without a stored profile the header keeps its layout defaults.
        if (mCurrentUser == null) {
            return;
        }
        // Visitors without a username get the same placeholder as the private radio row.
        mUsername.setText(mCurrentUser.username == null
                ? getString(R.string.visitor_username) : mCurrentUser.username);

        // Empty urls leave the layout's placeholder colours.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Each url is passed through its ImageParams helper before it is displayed.
        if (!Common.isEmpty(mCurrentUser.avatar_url)) {
            imageLoader.displayImage(ImageParams.UserAvatar(mCurrentUser.avatar_url), mAvatar);
        }
        if (!Common.isEmpty(mCurrentUser.background_url)) {
            imageLoader.displayImage(ImageParams.ProfileBackground(mCurrentUser.background_url),
                    mBackground);
        }
    }
}
