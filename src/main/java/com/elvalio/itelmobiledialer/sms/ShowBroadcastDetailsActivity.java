/*
 * Shows stored broadcast messages in a list, either those for the phone number passed in the
 * launch extras or all of them, and lets each row be played, opened, zoomed, previewed or shared.
 * A background loader queries DataHelper for a cursor, and onLoadFinished swaps that cursor into
 * MessageCursorAdapter. bindView picks one layout per row from the messagetype column: image,
 * audio, video, link, or plain text with a preview of its first link. Link previews are cached by
 * message id in metaDataCache. One AudioPlayerManager owns a single MediaPlayer for all rows and
 * tracks which row is loaded, and animateZoomIn grows an image thumbnail into the full-screen
 * expanded_image view.
 */
package com.elvalio.itelmobiledialer.sms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.DataHelper;
import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.customview.ContextLoader;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.LinkOpener;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.RichLinkView;
import io.github.ponnamkarthik.richlinkpreview.ViewListener;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The raw LoaderCallbacks type is why onLoadFinished receives an Object and casts it to a Cursor.
 */
public class ShowBroadcastDetailsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    private static final String TAG = "ShowBroadcastDetails";

    /**
     * Static, so the value is shared by every instance and survives between launches; onCreate
     * only overwrites it when the intent has extras.
     */
    public static String phoneNumber = "";
    /**
     * The zoom animation now running, or null; animateZoomIn cancels it before starting another,
     * and both zoom directions clear it when they end or are cancelled.
     */
    Animator animator;
    Context context;
    private MessageCursorAdapter adapter;
    AudioPlayerManager audioPlayerManager;
    /**
     * Preview metadata keyed by the message's _id column, so a rebound row reuses a fetched
     * preview instead of fetching again; entries are kept for the activity's lifetime.
     */
    HashMap<Long, MetaData> metaDataCache;

    /**
     * Turns each cursor row into one list item, using the outer activity's context, caches and
     * audio manager.
     */
    class MessageCursorAdapter extends CursorAdapter {


        /**
         * The adapter is built with no cursor and with auto-requery off; rows appear only after
         * setCursor swaps in the loader's result.
         */
        public MessageCursorAdapter(Cursor c) {
            super(ShowBroadcastDetailsActivity.this, null, false);
        }


        /**
         * Inflates a row and stores its child views in an ItemViewHolder tag, so bindView never
         * has to look them up again.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.list_item_stucchat, null);

            ItemViewHolder itemViewHolder = new ItemViewHolder();

            itemViewHolder.messageView = (TextView) view.findViewById(R.id.stucchatlist_txtTextview1);
            itemViewHolder.numberView = (TextView) view.findViewById(R.id.stucchatlist_phonenumber);
            itemViewHolder.dateView = (TextView) view.findViewById(R.id.stucchatlist_timestamp);
            itemViewHolder.imageView = (ImageView) view.findViewById(R.id.item_image_stucchat);
            itemViewHolder.videoThumbnail = view.findViewById(R.id.item_thumb_stucchat);
            itemViewHolder.videoPlayIcon = view.findViewById(R.id.item_icon_stucchat);
            itemViewHolder.audioLayout = (LinearLayout) view.findViewById(R.id.item_audio_stucchat);
            itemViewHolder.audioPlayButton = (ImageButton) view.findViewById(R.id.item_audioplay_stucchat);
            itemViewHolder.audioSeekBar = (SeekBar) view.findViewById(R.id.item_audioseek_stucchat);
            // Returning true consumes every touch, so the user can't drag the bar; only the
            // progress handler moves it.
            itemViewHolder.audioSeekBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            itemViewHolder.linkPreview = (RichLinkView) view.findViewById(R.id.item_richlinkview_stucchat);
            // A new row starts with nothing playing, so the first tap on its button takes the play
            // path.
            itemViewHolder.playing = false;
            view.setTag(itemViewHolder);
            return view;
        }

        /**
         * Shows the views for one media kind, hides the others, and attaches that row's click
         * handlers. Every branch sets each media view's visibility, because a recycled row may
         * still show the previous message's media.
         */
        public void bindView(View view, final Context context, Cursor cursor) {
            if (cursor == null)
                return;

            final ItemViewHolder itemViewHolder = (ItemViewHolder) view.getTag();

            String from = cursor.getString(cursor.getColumnIndex("number"));
            final String body = cursor.getString(cursor.getColumnIndex("messagecontent"));
            final int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
            final String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            // The date column is read as epoch milliseconds and formatted at the end of this
            // method.
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));

            itemViewHolder.messageId = id;
            itemViewHolder.numberView.setText(from);
            itemViewHolder.messageView.setText(body);
            itemViewHolder.messageView.setMovementMethod(LinkMovementMethod.getInstance());


            // A non-empty filepath is required for every media branch; a media type with no path
            // falls through to the plain-text case.
            if (!TextUtils.isEmpty(filepath) && messageType == 2) {
                Log.d(TAG, "Setting Image: " + filepath);
                itemViewHolder.videoPlayIcon.setVisibility(View.GONE);
                itemViewHolder.videoThumbnail.setVisibility(View.GONE);
                itemViewHolder.audioLayout.setVisibility(View.GONE);
                itemViewHolder.linkPreview.setVisibility(View.GONE);

                itemViewHolder.imageView.setVisibility(View.VISIBLE);
                // The same path is passed as both source and second argument to loadImage.
                ImageLoader.getInstance(ShowBroadcastDetailsActivity.this.context).loadImage(
                        ShowBroadcastDetailsActivity.this.context, itemViewHolder.imageView, filepath, filepath);
                itemViewHolder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The system's long animation time is passed as the zoom duration.
                        ShowBroadcastDetailsActivity.animateZoomIn(ShowBroadcastDetailsActivity.this, itemViewHolder.imageView,
                                filepath, getResources().getInteger(
                                        android.R.integer.config_longAnimTime));
                    }
                });

            } else if (!TextUtils.isEmpty(filepath) && messageType == 4) {
                Log.d(TAG, "Setting Audio: " + filepath);

                itemViewHolder.videoThumbnail.setVisibility(View.GONE);
                itemViewHolder.imageView.setVisibility(View.GONE);
                itemViewHolder.videoPlayIcon.setVisibility(View.GONE);
                itemViewHolder.linkPreview.setVisibility(View.GONE);

                itemViewHolder.audioLayout.setVisibility(View.VISIBLE);
                itemViewHolder.audioPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // First tap: playAudio loads the file and resumeAudio marks the row as
                        // playing, and sound starts once the player is prepared. Second tap
                        // pauses. Third tap: playAudio returns early for the same messageId, and
                        // resumeAudio starts the paused player again.
                        if (itemViewHolder.playing) {
                            audioPlayerManager.pauseAudio(itemViewHolder);
                        } else {
                            audioPlayerManager.playAudio(itemViewHolder, filepath);
                            audioPlayerManager.resumeAudio(itemViewHolder);
                        }
                    }
                });

            } else if (!TextUtils.isEmpty(filepath) && messageType == 3) {
                Log.d(TAG, "Setting Video: " + filepath);
                itemViewHolder.imageView.setVisibility(View.GONE);
                itemViewHolder.audioLayout.setVisibility(View.GONE);
                itemViewHolder.linkPreview.setVisibility(View.GONE);

                // The thumbnail and the play icon both open the file with the same ACTION_VIEW
                // intent.
                itemViewHolder.videoThumbnail.setVisibility(View.VISIBLE);
                itemViewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadVideoThumbnail(ShowBroadcastDetailsActivity.this.context, itemViewHolder.videoThumbnail, filepath);
                itemViewHolder.videoThumbnail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = LinkOpener.getUri(filepath);
                        intent.setDataAndType(uri, "video/*");
                        context.startActivity(intent);
                    }
                });
                itemViewHolder.videoPlayIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = LinkOpener.getUri(filepath);
                        intent.setDataAndType(uri, "video/*");
                        context.startActivity(intent);
                    }
                });

            } else if (!TextUtils.isEmpty(filepath) && messageType == 1) {
                Log.d(TAG, "Setting Link: " + filepath);

                itemViewHolder.imageView.setVisibility(View.GONE);
                itemViewHolder.videoThumbnail.setVisibility(View.GONE);
                itemViewHolder.videoPlayIcon.setVisibility(View.GONE);
                itemViewHolder.audioLayout.setVisibility(View.GONE);

                itemViewHolder.linkPreview.setVisibility(View.VISIBLE);

                // The first bind fetches the preview over the network; later binds of the same
                // message id draw it from cached metadata.
                if (!metaDataCache.containsKey(id)) {
                    itemViewHolder.linkPreview.setLink(filepath, new ViewListener() {
                        @Override
                        public void onSuccess(boolean status) {
                            // The metadata is stored whatever the status, so a failed fetch is
                            // cached too and won't be retried while the activity lives.
                            metaDataCache.put(id, itemViewHolder.linkPreview.getMetaData());
                            Log.i(TAG, status ? "Success setting rich view from API" :
                                    "Failure setting rich view from API");
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    });
                } else {
                    itemViewHolder.linkPreview.setLinkFromMeta(metaDataCache.get(id));
                    Log.i(TAG, "Success setting rich view from Metadata");
                }

            } else {
                Log.d(TAG, "Setting Text: " + body);

                itemViewHolder.imageView.setVisibility(View.GONE);
                itemViewHolder.videoThumbnail.setVisibility(View.GONE);
                itemViewHolder.videoPlayIcon.setVisibility(View.GONE);
                itemViewHolder.audioLayout.setVisibility(View.GONE);

                // Only the first link found in the body is previewed, and it is cached under the
                // message id just like a type-1 link.
                ArrayList<String> links = (ArrayList<String>) AppConfig.extractLinks(body);
                if (!links.isEmpty()) {
                    Log.d(TAG, "Setting Link from Text: " + links.get(0));

                    itemViewHolder.linkPreview.setVisibility(View.VISIBLE);

                    if (!metaDataCache.containsKey(id)) {
                        itemViewHolder.linkPreview.setLink(links.get(0), new ViewListener() {
                            @Override
                            public void onSuccess(boolean status) {
                                metaDataCache.put(id, itemViewHolder.linkPreview.getMetaData());
                                Log.i(TAG, status ? "Success setting rich view from API" :
                                        "Failure setting rich view from API");
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        });
                    } else {
                        itemViewHolder.linkPreview.setLinkFromMeta(metaDataCache.get(id));
                        Log.i(TAG, "Success setting rich view from Metadata");
                    }
                } else
                    itemViewHolder.linkPreview.setVisibility(View.GONE);
            }


            // The last touch's Y position tells the click which line was tapped.
            itemViewHolder.messageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    itemViewHolder.touchY = event.getY();
                    // Returning false only records the position; the TextView's own touch handling
                    // and the click below still run.
                    return false;
                }
            });
            itemViewHolder.messageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemViewHolder.messageView.getLayout() != null) {

                        // The line is chosen from the tap's Y position, and only the text of that
                        // line is scanned for URLs.
                        int clickedLine = itemViewHolder.messageView.getLayout().getLineForVertical((int) itemViewHolder.touchY
                                - itemViewHolder.messageView.getTotalPaddingTop() + itemViewHolder.messageView.getScrollY());
                        final int lineStart = itemViewHolder.messageView.getLayout().getLineStart(clickedLine);
                        final Spannable clickUrl =
                                (Spannable) itemViewHolder.messageView.getText().subSequence(
                                        lineStart,
                                        itemViewHolder.messageView.getLayout().getLineEnd(clickedLine));

                        SpannableString spanText = SpannableString.valueOf(clickUrl);
                        Pattern pattern = Pattern.compile("\\bw{3}\\.\\S*|\\b((http|https|ftp)\\:\\/\\/)\\S+");
                        Matcher matcher = pattern.matcher(spanText);
                        while (matcher.find()) {
                            final String url = matcher.group();
                            final ClickableSpan clickSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    LinkOpener.open(ShowBroadcastDetailsActivity.this.context, url);
                                }
                            };
                            // The span goes on the shown text, at the line's offset.
                            ((Spannable) itemViewHolder.messageView.getText()).setSpan(clickSpan,
                                    lineStart + matcher.start(), lineStart + matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // After the first click adds spans, LinkMovementMethod sends later
                            // taps on those spans to LinkOpener.
                            itemViewHolder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                }
            });


            itemViewHolder.messageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // A long press shares the raw message body as plain text through the system
                    // chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(intent, "Send To"));

                    // The long press is reported as not handled.
                    return false;
                }
            });

            // Formats the date with medium date and time styles in the device's default locale.
            itemViewHolder.dateView.setText(DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(date)));
        }

        /**
         * Tells the ListView that not every row is enabled, so it can't assume all rows are
         * selectable.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }


    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null result from the loader is swapped in as well, which leaves the list empty.
        setCursor((Cursor) data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query runs off the main thread; a SQLException is printed and yields a null cursor.
        return new ContextLoader(this) {
            @Override
            public Object loadInBackground() {
                Cursor msgCursor = null;
                try {
                    // An empty phoneNumber means no filter, so every notification is loaded.
                    if (phoneNumber.length() > 0)
                        msgCursor = DataHelper.getInstance(getContext()).getNotificationsByNumber(phoneNumber);
                    else
                        msgCursor = DataHelper.getInstance(getContext()).getNotifications();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (msgCursor != null) {
                    // The cursor and DataHelper.notificationLogUri are handed to
                    // setNotificationUri before the cursor is returned.
                    setNotificationUri(msgCursor, DataHelper.notificationLogUri);
                    Log.i("ShowBroadcastDetails", "count: " + msgCursor.getCount());
                }
                return msgCursor;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor so the adapter no longer reads from it; swapCursor does not close
        // it.
        adapter.swapCursor(null);
    }

    /**
     * Finishes the activity whatever view is passed in.
     */
    public void onClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context, audioPlayerManager and metaDataCache have to exist before the adapter is
        // attached, because bindView uses all three.
        context = this;
        setContentView(R.layout.activity_showbroadcastdetails);

        audioPlayerManager = new AudioPlayerManager();
        metaDataCache = new HashMap<>();


        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // The number comes from the "number" extra and picks which messages the loader
            // queries.
            phoneNumber = bundle.getString("number");
        }

        adapter = new MessageCursorAdapter(null);

        ((ListView) findViewById(R.id.listView1)).setAdapter(adapter);

        ImageView appIcon = findViewById(R.id.top_logoImage);
        ImageLoader.getInstance(this).loadLogo(this, appIcon, false);
        ((ImageButton) findViewById(R.id.gobackbutton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The loader starts last, after the adapter is in place, so onLoadFinished always has an
        // adapter to swap into.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        // Tears down the loader, then stopAudio with a null holder skips its same-row guard,
        // resets the current row and releases the player.
        getSupportLoaderManager().destroyLoader(0);
        audioPlayerManager.stopAudio(null);
        super.onDestroy();
    }

    /**
     * swapCursor returns the old cursor without closing it.
     */
    public void setCursor(Cursor msgCursor) {
        adapter.swapCursor(msgCursor);
    }

    /**
     * Animates from the thumbnail's on-screen rectangle to the container's rectangle; a tap on the
     * enlarged view runs the reverse. The last argument is the duration in milliseconds.
     */
    static void animateZoomIn(final ShowBroadcastDetailsActivity activity, final View thumbView, String path, int mShortAnimationDuration) {
        // Only one zoom animates at a time; cancelling the running one fires its cancel listener,
        // which clears the field.
        if (activity.animator != null) {
            activity.animator.cancel();
        }

        final ImageView expandedImageView = activity.findViewById(R.id.expanded_image);
        ImageLoader.getInstance(activity.context).loadImage(activity.context,
                expandedImageView, path, path);
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles come in screen coordinates and are shifted by the container's offset, so
        // they are relative to the container that the X and Y properties use.
        thumbView.getGlobalVisibleRect(startBounds);
        activity.findViewById(R.id.container)
                .getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;

        // Widens or heightens the start rectangle to the container's aspect ratio so the image
        // doesn't stretch. Example: a 100x100 thumbnail in a 1000x2000 container takes the else
        // branch, giving startScale 100/1000 = 0.1, startHeight 200, deltaHeight 50, so the start
        // rectangle grows 50 up and 50 down to 100x200.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Rect fields are ints, so the compound assignment drops the fraction of the float
            // delta.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is hidden so it seems to be the image that grows; the zoom-out listener
        // sets it visible again.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);

        // Scaling about the top-left corner keeps the scaled image lined up with the X and Y
        // values being animated.
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);


        // Position and scale change together, from the adjusted thumbnail rectangle at startScale
        // to the container at full size.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedImageView, View.X,
                startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                activity.animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                activity.animator = null;
            }
        });
        set.start();
        activity.animator = set;


        // The listener holds startBounds and startScale from this call, so the zoom-out returns to
        // the thumbnail that was tapped.
        expandedImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.animator != null) {
                    activity.animator.cancel();
                }

                AnimatorSet set = new AnimatorSet();
                // ofFloat with a single value animates from the current value, so a zoom-out that
                // interrupts the zoom-in starts where the image is.
                set.play(ObjectAnimator
                        .ofFloat(expandedImageView, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView,
                                        View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView,
                                        View.SCALE_X, startScale))
                        .with(ObjectAnimator
                                .ofFloat(expandedImageView,
                                        View.SCALE_Y, startScale));
                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                // On end or cancel the thumbnail is shown again and the enlarged view is hidden,
                // so an interrupted zoom-out doesn't leave both on screen.
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        activity.animator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expandedImageView.setVisibility(View.GONE);
                        activity.animator = null;
                    }
                });
                set.start();
                activity.animator = set;
            }
        });
    }

    /**
     * Per-row view cache. messageId lets the audio manager tell rows apart, playing drives the
     * button icon and the progress polling, and touchY is the last touch position used to find the
     * tapped line.
     */
    static class ItemViewHolder {
        long messageId;
        TextView messageView;
        TextView numberView;
        TextView dateView;
        ImageView imageView, videoThumbnail, videoPlayIcon;
        LinearLayout audioLayout;
        ImageButton audioPlayButton;
        SeekBar audioSeekBar;
        RichLinkView linkPreview;
        boolean playing;
        float touchY;
    }

    /**
     * One MediaPlayer is shared by every row; currentHolder is the row whose audio it holds, and
     * the handler updates that row's seek bar.
     */
    class AudioPlayerManager {
        private static final String TAG = "AudioPlayerManager";

        private MediaPlayer mediaPlayer;
        private ItemViewHolder currentHolder;
        private Handler progressHandler;

        public AudioPlayerManager() {
            mediaPlayer = null;
            currentHolder = null;
            progressHandler = null;

            mediaPlayer = new MediaPlayer();
            // The handler is created on the main thread in onCreate, so handleMessage runs there
            // and may update the seek bar.
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only message code 3 is handled. That is the code the polling thread in
                    // resumeAudio posts about once per second. A player still preparing is not
                    // asked for its position or duration.
                    if (msg.what == 3) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            int current = mediaPlayer.getCurrentPosition();
                            int total = mediaPlayer.getDuration();
                            // A zero duration becomes Integer.MAX_VALUE, so the division gives 0
                            // instead of throwing.
                            if (total == 0)
                                total = Integer.MAX_VALUE;
                            // Progress is a percentage: 30000 ms played of 120000 ms gives 3000000
                            // / 120000 = 25.
                            int _progress = (current * 100) / total;
                            Log.i(TAG, "Current: " + current + " Total: " + total + " Progress: " + _progress);
                            // The update goes to whichever row is current now, not to the row that
                            // started the polling thread.
                            currentHolder.audioSeekBar.setProgress(_progress);
                        }
                    }
                }
            };
        }

        /**
         * The guard also covers a paused row, so its player and position are kept and resumeAudio
         * restarts it. Any other row resets the player and prepares the new file asynchronously;
         * playback starts in onPrepared.
         */
        public void playAudio(ItemViewHolder holder, String filepath) {
            //Don't restart already playing audio
            if (holder != null && currentHolder != null && currentHolder.messageId == holder.messageId)
                return;

            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    // A player is rebuilt here after stopAudio has released the previous one.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                // Another row's audio, playing or still loading, is stopped first: a source can
                // only be set on an idle player.
                mediaPlayer.reset();
                // The data source is the path part of the Uri that LinkOpener builds from the
                // stored file path.
                mediaPlayer.setDataSource(LinkOpener.getUri(filepath).getPath());

                Log.i(TAG, "audioPlayer Preparing");
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.i(TAG, "audioPlayer Prepared");
                        mediaPlayer.start();
                        // At the end of the track, stopAudio with a null holder resets the row's
                        // controls and releases the player, so the next play builds a new one.
                        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                Log.i(TAG, "audioPlayer Completed");
                                stopAudio(null);
                            }
                        });
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Clearing playing ends the polling loop at its next check; the position is kept for
         * resumeAudio.
         */
        public void pauseAudio(ItemViewHolder holder) {
            holder.playing = false;
            holder.audioPlayButton.setBackgroundResource(R.drawable.ic_play_arrow);
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        /**
         * Each call marks the holder current and playing, switches the icon to pause and starts a
         * new polling thread.
         */
        public void resumeAudio(final ItemViewHolder holder) {
            // Only a paused row is started here; a row that playAudio has just loaded starts once
            // its player is prepared.
            boolean paused = currentHolder == holder;
            currentHolder = holder;
            holder.playing = true;
            holder.audioPlayButton.setBackgroundResource(R.drawable.ic_pause);

            if (mediaPlayer != null) {
                if (paused) {
                    mediaPlayer.start();
                }
                // The thread only posts messages, once per second, and the handler does the player
                // and view work on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loop ends when the current row's playing flag goes false; any
                            // exception is printed and also ends the thread.
                            while (currentHolder.playing) {
                                if (progressHandler != null) {
                                    Message m = new Message();
                                    m.what = 3;
                                    progressHandler.sendMessage(m);
                                    Thread.sleep(1000);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        /**
         * Callers pass null to stop unconditionally, as the completion listener and onDestroy do.
         */
        public void stopAudio(ItemViewHolder holder) {
            //Don't stop if trying to stop an already playing audio
            if (holder != null && currentHolder != null && currentHolder.messageId == holder.messageId)
                return;

            // The row's controls are reset only if it was marked as playing; a paused row keeps
            // its seek bar position and play icon.
            if (currentHolder != null && currentHolder.playing) {
                currentHolder.playing = false;
                currentHolder.audioSeekBar.setProgress(0);
                currentHolder.audioPlayButton.setBackgroundResource(R.drawable.ic_play_arrow);
                currentHolder = null;
            }
            // stop then release frees the player, and nulling the field makes pauseAudio and
            // resumeAudio skip it until playAudio builds a new one.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
