/*
 * Walks the user through picking a photo, cropping it and uploading it, with the upload kind
 * (avatar, public or private) fixed at construction. On its first attach it checks the storage and
 * camera permissions and then shows the source box. A gallery or camera result is decoded in
 * onActivityResult and handed to showPreview, which fills the crop box and wires its buttons.
 * Saving crops to a size chosen by kind: avatars and private photos are WebP-encoded and posted at
 * once, while public photos go to a description box and are posted with the typed text. The three
 * sibling boxes share one layout, and each step shows one box and hides the other two.
 */
package com.peldatro.americanbbw.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bluelinelabs.conductor.Controller;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.request.MultipartRequest;
import com.peldatro.americanbbw.tabs.tabMe;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.peldatro.americanbbw.util.RequestHelper;
import com.peldatro.americanbbw.widgets.AlertHelper;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exHeader;
import com.peldatro.americanbbw.widgets.exImageRotator;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CropController  extends Controller {
    private exHeader header;
    private ViewGroup rootView;
    private ViewGroup sourceBox;
    private ViewGroup cropBox;
    private ViewGroup previewBox;
    private CropImageView cropImageView;
    private exImageRotator cropButton;
    private exImageRotator saveButton;
    /**
     * Set on the first attach so that the permission check, and with it the source chooser, runs
     * once per controller instance rather than on every re-attach.
     */
    private boolean permissionRequested = false;

    /**
     * These codes serve three roles: as the upload kind stored under "type", AVATAR_REQUEST also
     * as the permission request code, and PUBLIC_REQUEST and PRIVATE_REQUEST also as the activity
     * request codes for gallery and camera. onActivityResult tells gallery from camera by these
     * codes, whatever the upload kind is.
     */
    public static final int AVATAR_REQUEST = 10001;
    public static final int PUBLIC_REQUEST = 10002;
    public static final int PRIVATE_REQUEST = 10003;
    private final String SOURCE_TITLE = "Select Source";

    /**
     * Read from the arguments; it picks the header title, the crop mode, the output size and which
     * upload path uploadCroppedImage takes.
     */
    private int uploadType;
    /**
     * Set by showPreview (350 for avatars, 500 otherwise) and read by uploadCroppedImage, so a
     * preview must have been shown before a save.
     */
    private int outputSize;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    private EditText descriptionInput;
    private exButtonComp submitButton;

    /**
     * Packs the type into a Bundle under "type", so Conductor, which rebuilds controllers through
     * the Bundle constructor, restores the same upload kind.
     */
    public CropController(int type) {
        this(new BundleBuilder(new Bundle())
                .putInt("type", type)
                .getBundle());
    }

    public CropController(Bundle args) {
        super(args);
        // getInt yields 0 when the key is absent, a value that matches none of the three kinds.
        this.uploadType = args.getInt("type");
    }

    /**
     * Check storage read and camera permissions.
     */
    private void checkPermissions() {
        // The prompt is skipped only when both permissions are already granted; otherwise both are
        // requested together under AVATAR_REQUEST and the answer arrives in
        // onRequestPermissionsResult.
        int permissionRead = rootView.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCamera = rootView.getContext().checkSelfPermission(Manifest.permission.CAMERA);
        if (permissionRead == PackageManager.PERMISSION_GRANTED
                && permissionCamera == PackageManager.PERMISSION_GRANTED) {
            showSourceChooser();
            return;
        }
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        requestPermissions(permissions, AVATAR_REQUEST);
    }

    /**
     * Show crop box to select crop options.
     * @param bitmap picture to crop.
     */
    private void showPreview(final Bitmap bitmap) {
        // BitmapFactory returns null when it cannot decode a stream, so this check covers
        // unreadable gallery files as well as a missing camera bitmap.
        if (bitmap == null || bitmap.getByteCount() <= 0) {
            SnackbarHelper.showAlert(rootView, "The file you selected is not valid. Please try another photo.");
            return;
        }
        previewBox.setVisibility(View.GONE);
        sourceBox.setVisibility(View.GONE);
        cropBox.setVisibility(View.VISIBLE);
        if (uploadType == AVATAR_REQUEST) {
            header.setTitle("Upload Profile Avator");
        } else if (uploadType == PRIVATE_REQUEST) {
            header.setTitle("Upload Private Photo");
        } else if (uploadType == PUBLIC_REQUEST) {
            header.setTitle("Upload Public Photo");
        } else {
            // Any other type leaves the screen through the back action.
            getActivity().onBackPressed();
        }

        // Avatars get a square crop and a 350 output size; public and private photos get a free
        // crop and 500.
        if (uploadType == AVATAR_REQUEST) {
            cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
            outputSize = 350;
        } else if (uploadType == PRIVATE_REQUEST || uploadType == PUBLIC_REQUEST){
            cropImageView.setCropMode(CropImageView.CropMode.FREE);
            outputSize = 500;
        }
        cropImageView.setImageBitmap(bitmap);

        // Listeners are installed again on every call and replace the earlier ones, so reset
        // always restores the bitmap of the most recent pick. Pick only swaps the visible box and
        // leaves the crop view's image in place.
        cropBox.findViewById(R.id.crop_btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewBox.setVisibility(View.GONE);
                cropBox.setVisibility(View.GONE);
                sourceBox.setVisibility(View.VISIBLE);
            }
        });

        cropBox.findViewById(R.id.crop_btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the uncropped bitmap handed to this call, which undoes the crops and
                // rotations made since.
                cropImageView.setImageBitmap(bitmap);
            }
        });

        cropBox.findViewById(R.id.crop_btn_rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });

        cropBox.findViewById(R.id.crop_btn_rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while a crop is still running is ignored.
                if (cropButton.isRotating()) return;
                cropButton.showLoadingImage(R.drawable.ic_loader_white);
                // The cropped result replaces the view's image, so a later crop or save works on
                // the already cropped picture. The spinner stops on both success and error.
                cropImageView.cropAsync(new com.isseiaoki.simplecropview.callback.CropCallback() {
                    @Override
                    public void onSuccess(Bitmap bmp) {
                        cropImageView.setImageBitmap(bmp);
                        cropButton.stopRotating();
                    }

                    @Override
                    public void onError(Throwable e) {
                        cropButton.stopRotating();
                    }
                });
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCroppedImage();
            }
        });
    }

    private void showSourceChooser() {
        cropBox.setVisibility(View.GONE);
        previewBox.setVisibility(View.GONE);
        sourceBox.setVisibility(View.VISIBLE);
        header.setTitle(SOURCE_TITLE);

        sourceBox.findViewById(R.id.btn_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery pick: a GET_CONTENT request for images kept on the device, wrapped in a
                // chooser. Its result comes back under PUBLIC_REQUEST whatever the upload kind is.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(intent, "Select Image"), PUBLIC_REQUEST);
            }
        });

        sourceBox.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera starts only if some app handles image capture; otherwise the tap does
                // nothing. Its result comes back under PRIVATE_REQUEST.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(sourceBox.getContext().getPackageManager()) != null) {
                    startActivityForResult(intent, PRIVATE_REQUEST);
                }
            }
        });
    }

    /**
     * Show ImageView with cropped image to confirm and enter description text.
     * @param bitmap origin image bitmap.
     */
    private void showDescriptionStep(final Bitmap bitmap) {
        cropBox.setVisibility(View.GONE);
        sourceBox.setVisibility(View.GONE);
        previewBox.setVisibility(View.VISIBLE);
        header.setTitle("Add Description");

        // The descriptionInput and submitButton fields are assigned here and read by
        // uploadWithDescription, so that upload can only run after this step.
        ImageView imageView = (ImageView)previewBox.findViewById(R.id.img);
        imageView.setImageBitmap(bitmap);
        descriptionInput = (EditText) previewBox.findViewById(R.id.edit);
        submitButton = (exButtonComp) previewBox.findViewById(R.id.btn);

        submitButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
            @Override
            public void onClicked(exButtonComp button) {
                uploadWithDescription(bitmap);
            }
        });
    }

    /**
     * Check size and Resize CroppedImage
     * Upload it to the server
     */
    private void uploadCroppedImage() {
        // The spinner doubles as a busy flag, so a save tapped while one is pending is dropped.
        if (saveButton.isRotating()) return;
        saveButton.showLoadingImage(R.drawable.ic_loader_white);

        // ratio is width over height and ratio2 is its inverse, both taken from the crop rectangle
        // in image pixels.
        RectF rect = cropImageView.getActualCropRect();
        final double ratio = rect.width() / rect.height();
        final double ratio2 = rect.height() / rect.width();
        // The avatar width is min(350, crop width), so the image is never upscaled: a crop 1200
        // wide gives 350 and a crop 200 wide gives 200.
        if (uploadType == AVATAR_REQUEST) {
            if (outputSize > rect.width())
                cropImageView.setOutputWidth((int)rect.width());
            else
                cropImageView.setOutputWidth(outputSize);
        } else if (ratio >= 2 || ratio2 >= 2){

            if (ratio >= 2) {
                SnackbarHelper.showAlert(cropBox, "Your cropped image is too wide.");
            } else {
                SnackbarHelper.showAlert(cropBox, "Your cropped image is too narrow.");
            }
            saveButton.stopRotating();
            return;
        } else {
            // Accepted public and private crops pass 500 by 500 to the view as the output maximum.
            cropImageView.setOutputMaxSize(outputSize, outputSize);
        }
        saveButton.showLoadingImage(R.drawable.ic_loader_white);
        // This crop uses the view's current image and the output size set above, and the result
        // goes to the branch for the upload kind.
        cropImageView.cropAsync(new com.isseiaoki.simplecropview.callback.CropCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // The spinner keeps turning while an upload below is pending, so a second save is
                // ignored; it stops when the upload fails or the description step opens.
                switch (uploadType) {
                    case AVATAR_REQUEST:
                        // The WebP quality comes from the integer resource webp_compress_rate. The
                        // bytes are written before the request is built, and getFileParts reads
                        // them when the body is assembled.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.WEBP,
                                cropBox.getContext().getResources().getInteger(R.integer.webp_compress_rate),
                                byteArrayOutputStream);
                        MultipartRequest request = new MultipartRequest("apiin/de",
                                new Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        // Success requires the body to equal "true" exactly. The
                                        // cropped bitmap is then applied as the tabMe icon and the
                                        // controller is popped.
                                        String result = new String(response.data);
                                        if (!TextUtils.isEmpty(result) && result.equals("true")) {
                                            tabMe.getInstance().applyIcon(bitmap);
                                            getActivity().onBackPressed();
                                        } else {
                                            saveButton.stopRotating();
                                            SnackbarHelper.showAlert(cropBox, "Failed to save your avator.");
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        saveButton.stopRotating();
                                        RequestHelper.showVolleyError(cropBox, error);
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                // No text fields are sent, only the image part.
                                Map<String, String> params = new HashMap<>();
                                return params;
                            }

                            @Override
                            protected Map<String, FilePart> getFileParts() {
                                Map<String, FilePart> params = new HashMap<>();
                                // All three uploads send the image under the part name "avatar"
                                // with file name photo.webp.
                                params.put("avatar", new FilePart("photo.webp", byteArrayOutputStream.toByteArray(), "image/webp"));
                                return params;
                            }
                        };
                        RequestHelper.addRequest(request);
                        break;
                    case PUBLIC_REQUEST:
                        // Public photos are not sent here: the spinner stops and the cropped
                        // bitmap moves on to the description step.
                        saveButton.stopRotating();
                        showDescriptionStep(bitmap);
                        break;
                    case PRIVATE_REQUEST:
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.WEBP,
                                cropBox.getContext().getResources().getInteger(R.integer.webp_compress_rate),
                                outputStream);
                        MultipartRequest request2 = new MultipartRequest("apiin/dd",
                                new Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        try {
                                            // The reply must parse as a JSON object, which is
                                            // handed to tabMe before the controller is popped. Any
                                            // other body raises JSONException, which stops the
                                            // spinner and shows an alert.
                                            String result = new String(response.data);
                                            JSONObject json = new JSONObject(result);
                                            tabMe.getInstance().addPrivatePhoto(json);
                                            getActivity().onBackPressed();
                                        } catch (JSONException e) {
                                            saveButton.stopRotating();
                                            SnackbarHelper.showAlert(cropBox, "Failed to save your private photo.");
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        saveButton.stopRotating();
                                        RequestHelper.showVolleyError(cropBox, error);
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                return params;
                            }

                            @Override
                            protected Map<String, FilePart> getFileParts() {
                                Map<String, FilePart> params = new HashMap<>();
                                params.put("avatar", new FilePart("photo.webp", outputStream.toByteArray(), "image/webp"));
                                return params;
                            }
                        };
                        RequestHelper.addRequest(request2);
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed crop only stops the spinner and shows no message.
                saveButton.stopRotating();
            }
        });
    }

    /**
     * When select 'upload' in description step view, submit image and description.
     * @param bitmap bitmap of image to submit
     */
    private void uploadWithDescription(final Bitmap bitmap) {
        // submitButton's loading state blocks a second submit while one is in flight.
        if (submitButton.isLoading()) return;
        submitButton.startLoading();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP,
                previewBox.getContext().getResources().getInteger(R.integer.webp_compress_rate),
                outputStream);
        MultipartRequest request = new MultipartRequest("apiin/dc",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // Here the controller is popped first and the parsed photo is then
                            // passed to tabMe, the reverse of the order used for private photos.
                            String result = new String(response.data);
                            JSONObject json = new JSONObject(result);
                            getActivity().onBackPressed();
                            tabMe.getInstance().addPublicPhoto(json);
                        } catch (JSONException e) {
                            // On an unparseable reply or a network error the button shows its
                            // error state and an alert explains the failure.
                            submitButton.showError();
                            SnackbarHelper.showAlert(previewBox, "Failed to save your public photo.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        submitButton.showError();
                        RequestHelper.showVolleyError(previewBox, error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The description is read and trimmed when the request builds its parameters, so
                // it reflects the text at that moment.
                params.put("description", descriptionInput.getText().toString().trim());
                return params;
            }

            @Override
            protected Map<String, FilePart> getFileParts() {
                Map<String, FilePart> params = new HashMap<>();
                params.put("avatar", new FilePart("photo.webp", outputStream.toByteArray(), "image/webp"));
                return params;
            }
        };

        RequestHelper.addRequest(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled picker or camera leaves the source box showing as
        // it was.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case PUBLIC_REQUEST:
                        Uri uri = data.getData();
                        // The picked URI is opened through the content resolver and the stream is
                        // closed by try-with-resources. A stream that does not decode yields null,
                        // which showPreview reports.
                        try (InputStream input = getActivity().getContentResolver().openInputStream(uri)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(input);
                            showPreview(bitmap);
                        } catch (IOException e) {}
                        break;
                    case PRIVATE_REQUEST:
                        // With no output URI set on the capture intent, the camera returns a small
                        // thumbnail Bitmap in the "data" extra, so camera photos arrive at low
                        // resolution.
                        Bundle extras = data.getExtras();
                        Bitmap photo = (Bitmap) extras.get("data");
                        showPreview(photo);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        if (!permissionRequested) {
            permissionRequested = true;
            checkPermissions();
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // All boxes and buttons are looked up here, before onAttach runs checkPermissions, which
        // relies on rootView, sourceBox and header.
        rootView = (ViewGroup) inflater.inflate(R.layout.controller_crop, container, false);
        header = rootView.findViewById(R.id.header);
        header.setTitle(SOURCE_TITLE);

        sourceBox = rootView.findViewById(R.id.box1);
        cropBox = rootView.findViewById(R.id.box2);
        previewBox = rootView.findViewById(R.id.box3);

        cropButton = (exImageRotator) cropBox.findViewById(R.id.crop_btn_crop);
        saveButton = (exImageRotator) cropBox.findViewById(R.id.crop_btn_save);
        cropImageView = (CropImageView) cropBox.findViewById(R.id.crop_image_source);
        // These settings govern the crop view's own compression; the uploads re-encode the cropped
        // bitmap to WebP themselves.
        cropImageView.setCompressFormat(Bitmap.CompressFormat.JPEG);
        cropImageView.setCompressQuality(100);

        fadeInAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.fade_out);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Indexes follow the order requested in checkPermissions: read storage first, then camera.
        // An interrupted request hands back empty arrays, which count as denied.
        int permissionRead = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        int permissionCamera = grantResults.length > 1 ? grantResults[1] : PackageManager.PERMISSION_DENIED;

        switch (requestCode) {
            case AVATAR_REQUEST:
                if (permissionRead == PackageManager.PERMISSION_GRANTED && permissionCamera == PackageManager.PERMISSION_GRANTED) {
                    showSourceChooser();
                } else {
                    // If either permission is refused, a dialog appears: No leaves the screen, and
                    // Yes calls checkPermissions again, which asks again or goes straight to the
                    // chooser if both have been granted meanwhile.
                    AlertHelper.show2(sourceBox.getContext(),
                            R.drawable.ic_warning_red,
                            "Permissions Denied",
                            "Please grant all permissions. Try again?", false);
                    AlertHelper.setCancelButton("No", new AlertHelper.CancelListener() {
                        @Override
                        public void onCancel() {
                            getActivity().onBackPressed();
                        }
                    });
                    AlertHelper.setConfirmButton("Yes", new AlertHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            checkPermissions();
                        }
                    });
                }
                break;
            // Results for other request codes are ignored.
            default:
        }
    }
}
