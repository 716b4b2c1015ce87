/*
 * Settings screen whose buttons open password and notification screens, a feedback email, terms
 * and social pages, and a profile picture flow. For the picture, a chooser offers gallery pick or
 * camera capture into a fixed cache file. onActivityResult takes the picked URI or that file and
 * starts a square crop; when the crop returns, it loads the bitmap and updateAvatar scales it,
 * writes it as PNG through image2File and uploads it with a multipart PUT. outputFileUri is shared
 * between the button and the result handler, so a camera result can only be used after the button
 * has set it. Five quick taps on the crest show an image overlay.
 */
package com.pelrevex.battle.fragments.game.options;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BGameActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.options.notifications.BNotificationsFragment;
import com.pelrevex.battle.fragments.game.options.password.BPasswordChangeFragment;
import com.pelrevex.battle.fragments.web.BWebviewFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.manager.BLocationManager;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.network.BNetwork;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BOptionsFragment extends BFragment {

    /**
     * Request code under which the chooser result comes back to onActivityResult.
     */
    public static final int SELECT_PHOTO = 101;
    public static final int CROP_FROM_CAMERA = 102;

    /**
     * Side in pixels of the square avatar, used both as the crop output size and as the final
     * scale.
     */
    public static final int IMAGE_WIDTH = 512;

    /**
     * File the camera writes to; set on each avatar click and read back when the result carries no
     * data URI.
     */
    private Uri outputFileUri;
    /**
     * Count of quick crest taps; easterTimer resets it when one second passes without another tap.
     */
    private int taps = 0;
    private CountDownTimer easterTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.f_options, container, false);

        // Button to update profile picture
        Button avatarButton = (Button) view.findViewById(R.id.avatarBtn);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_PICK);

                final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The same file name is used every time, so a new photo replaces the previous one.
                final File file = new File(getActivity().getExternalCacheDir().getPath(), "pickImageResult.png");
                outputFileUri = Uri.fromFile(file);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // Chooser of filesystem options.
                final Intent chooserIntent = Intent.createChooser(galleryIntent, BApplication.getStr(R.string.choose_picture_title));

                // Add the camera options.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

                // The chooser lists gallery apps with the camera added as an extra choice; both
                // return under SELECT_PHOTO.
                startActivityForResult(chooserIntent, SELECT_PHOTO);
            }
        });

        // Button to change password
        Button passwordButton = (Button) view.findViewById(R.id.passwordBtn);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BPasswordChangeFragment fragment = new BPasswordChangeFragment();
                switchTo(fragment);
            }
        });

        // Switch to manage notifications
        Button notifsButton = (Button) view.findViewById(R.id.notifsBtn);
        notifsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BNotificationsFragment fragment = new BNotificationsFragment();
                switchTo(fragment);
            }
        });

        // Button to send message to the team
        Button messageButton = (Button) view.findViewById(R.id.messageBtn);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                // Get the current GPS infos
                Location location = BLocationManager.inst().getLocation(null);

                // Write them in uri
                String uriText =
                        "mailto:" + Uri.encode(BApplication.getStr(R.string.contact_email_address)) +
                        "?subject=" + Uri.encode(String.format(BApplication.getStr(R.string.contact_email_subject), BUserManager.currentUser.username)) +
                        "&body=" + Uri.encode(String.format(BApplication.getStr(R.string.contact_email_message), location.getLatitude(), location.getLongitude()));
                // The mailto URI carries the address, a subject with the username and a body with
                // the current latitude and longitude, each part encoded on its own so characters
                // such as & or ? inside them do not split the query.
                Uri uri = Uri.parse(uriText);

                emailIntent.setData(uri);
                startActivity(Intent.createChooser(emailIntent, BApplication.getStr(R.string.options_message)));
            }
        });

        // Button to show CGU
        Button cguButton = (Button) view.findViewById(R.id.cguBtn);
        cguButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BWebviewFragment fragment = new BWebviewFragment();
                // The terms URL is the server base followed by a path taken from the current user.
                fragment.url = BApplication.getStr(R.string.server_url) + BUserManager.currentUser.cgu_url;
                switchTo(fragment);
            }
        });

        // Button to show facebook
        Button facebookButton = (Button) view.findViewById(R.id.facebookBtn);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTracking.trackSocial("Facebook", "Open page");
                BWebviewFragment fragment = new BWebviewFragment();
                fragment.url = BApplication.getStr(R.string.facebook_url);
                switchTo(fragment);
            }
        });

        // Button to show twitter
        Button twitterButton = (Button) view.findViewById(R.id.twitterBtn);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTracking.trackSocial("Twitter", "Open page");
                BWebviewFragment fragment = new BWebviewFragment();
                fragment.url = BApplication.getStr(R.string.twitter_url);
                switchTo(fragment);
            }
        });

        // easter egg
        view.findViewById(R.id.blason).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap restarts a one-second timer whose onFinish zeroes the count. Taps 1 to
                // 4 each start a timer; a fifth tap within a second of the fourth cancels it,
                // resets the count and shows the overlay.
                taps++;
                if(taps == 5){
                    easterTimer.cancel();
                    taps = 0;
                    ((BGameActivity)getActivity()).displayImageOverlay(R.drawable.heart_full);
                }
                else{
                    if(easterTimer != null){
                        easterTimer.cancel();
                    }
                    easterTimer = new CountDownTimer(1000, 1000){
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            easterTimer = null;
                            taps = 0;
                        }
                    }.start();
                }
            }
        });

        // version label
        TextView version = (TextView) view.findViewById(R.id.Version);
        version.setText(String.format(BApplication.getStr(R.string.options_version), BApplication.getAppVersion()));

        BTracking.trackScreen(getScreenName());

        return view;
    }

    @Override
    protected String getScreenName() {
        return "Options";
    }

    @Override
    public int getContainerId() {
        return R.id.fragment_container;
    }

    public void updateAvatar(Bitmap avatar){
        BUserModel currentUser = BUserManager.currentUser;

        // The bitmap is stretched to exactly 512 by 512 whatever its shape, without filtering.
        Bitmap bm = Bitmap.createScaledBitmap(avatar, IMAGE_WIDTH, IMAGE_WIDTH, false);
        // Named after the username in the app cache dir, so each upload overwrites that user's
        // previous file.
        File file = image2File(bm, currentUser.username+".png");

        if(file != null) {
            // Multipart PUT of the file as the "picture" field with the stored Authorization
            // header; Ion runs it asynchronously and the callback gets either an exception or the
            // response body.
            Builders.Any.M load = Ion.with(BApplication.sharedApplication)
                .load("PUT", BNetwork.URL_USERS)
                .setHeader("Authorization", BNetwork.authorization)
                .setMultipartFile("picture", "image/png", file);

            Future<String> result = load.asString();
            result.setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    // An empty response body counts as success; any text in the body, or no
                    // answer at all, counts as failure.
                    if (e == null && TextUtils.isEmpty(result)) {
                        Toast.makeText(BApplication.sharedApplication, R.string.avatar_sent, Toast.LENGTH_SHORT).show();
                        ((BGameActivity) getActivity()).refreshUser();
                    }
                    else {
                        Toast.makeText(BApplication.sharedApplication, R.string.avatar_change_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else{
            // image2File returned null because writing the file failed.
            Toast.makeText(BApplication.sharedApplication, R.string.avatar_change_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the bitmap as PNG to filename in the app cache dir and returns that file, or null if
     * any step throws.
     */
    private File image2File(Bitmap bm, String filename){
        File file = null;
        try {
            file = new File(BApplication.sharedApplication.getCacheDir(), filename);
            file.createNewFile();

//Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole image is encoded into memory first, then written to the file in one call.
            bm.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure null is returned instead of a partly written file.
            file = null;
        }

        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle the image pick and crop results
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK){
            // check if we're dealing with camera or file upload
            Uri selectedImage;
            // A gallery pick returns its URI in the data, while the camera writes to EXTRA_OUTPUT
            // and returns no data URI, so a missing URI is taken as a camera result.
            boolean isCamera = (data == null || data.getData() == null);
            if(isCamera){
                if(outputFileUri == null){
                    // There is nothing to crop if no camera file was prepared.
                    return;
                }
                selectedImage = outputFileUri;
            }
            else{
                selectedImage = data.getData();
            }

            // Square crop with guidelines and no initial padding, saved as PNG at 512 by 512; the
            // result returns to this fragment under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(selectedImage)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .setRequestedSize(IMAGE_WIDTH, IMAGE_WIDTH)
                    .setFixAspectRatio(true)
                    .setInitialCropWindowPaddingRatio(0.0f)
                    .start(BApplication.sharedApplication, this);
        }

            // handle result of CropImageActivity
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // Reads the cropped image from its URI; a read failure is logged and the
                    // avatar stays as it was.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), resultUri);
                    updateAvatar(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors are only logged; other results that are not OK, such as a cancel, do
                // nothing.
                Exception error = result.getError();
                error.printStackTrace();
            }
        }
    }
}
