/*
 * Wraps one MinewDevice with a user nickname and a find-mode flag, reacts to its events, then
 * forwards them to an optional MinewTagListener. setContext must be called before events or the
 * alarm work, since it supplies the Context and is where the internal device listener gets
 * registered. A connection change posts a notification, and while disconnected with the device's
 * app-lose alert on and find mode off, each value update plays the alarm. A button press either
 * sends a take-picture broadcast, when the manager's static takepicture flag is set, or toggles
 * the alarm. Parceling keeps the device, find mode and nickname, while Gson sees only the two
 * @Expose fields.
 */
package com.ixrenex.finder.minewTag;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.ixrenex.finder.R;
import com.ixrenex.finder.interfaces.MinewTagListener;
import com.ixrenex.finder.tools.NotifycationTools;
import com.melrelix.device.InMinewDevice;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceListener;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

import java.util.HashMap;

public class MinewTag implements Parcelable {
    /**
     * MinewTagManager reads this field directly to connect, bind and compare MAC addresses.
     */
    public MinewDevice mMinewDevice;

    public boolean isFindMode() {
        return isFindMode;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setFindMode(boolean findMode) {
        isFindMode = findMode;
    }

    @Expose
    private boolean isFindMode;
    @Expose
    private String nickname;

    public MinewDevice getMinewDevice() {
        return mMinewDevice;
    }

    public void setMinewDevice(MinewDevice minewDevice) {
        this.mMinewDevice = minewDevice;
    }


    /**
     * Registers no listener, so the tag handles no device events until setContext is called.
     */
    public MinewTag(MinewDevice minewDevice) {
        this.mMinewDevice = minewDevice;
    }

    public void setContext(Context context) {
        this.mContext = context;
        mMinewDevice.setMinewDeviceListener(minewDeviceListener);
    }

    private Context mContext;

    private MinewTagListener mMinewTagListener;

    public void setMinewTagListener(MinewTagListener minewTagListener) {
        this.mMinewTagListener = minewTagListener;
    }


    /**
     * Reads in the same order writeToParcel writes: device, find-mode byte, nickname.
     */
    protected MinewTag(Parcel in) {
        mMinewDevice = (InMinewDevice) in.readParcelable(InMinewDevice.class.getClassLoader());
        // Any nonzero byte means true; writeToParcel writes 1 or 0.
        isFindMode = in.readByte() != 0;
        nickname = in.readString();
    }

    public static final Creator<MinewTag> CREATOR = new Creator<MinewTag>() {
        @Override
        public MinewTag createFromParcel(Parcel in) {
            return new MinewTag(in);
        }

        @Override
        public MinewTag[] newArray(int size) {
            return new MinewTag[size];
        }
    };


    /**
     * Created lazily by initializeAlarm, so null means the alarm sound has not been loaded yet.
     */
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    /**
     * ID of the most recent play, used to stop that stream before replaying or when the alarm is
     * silenced.
     */
    private int streamID;

    /**
     * Allows up to 4 simultaneous streams on the music stream and stores the alarm's sample ID
     * under key 1; loading is asynchronous, so the sample cannot play until the load completes.
     */
    public void initializeAlarm() {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<>();
        soundPoolMap.put(1, soundPool.load(mContext, R.raw.alarmsound, 2));
    }


    /**
     * loop goes straight to SoundPool.play, where 0 plays once and -1 repeats forever. On the
     * first call the pool does not exist, so it is built and playback starts in the load-complete
     * callback; later calls stop the previous stream and play at once.
     */
    public void playSound(final int loop) {


        if (soundPool != null) {
            soundPool.stop(streamID);
            AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Matches the user's music volume, e.g. current 5 of max 15 gives 0.33 for both
            // channels.
            float volume = streamVolumeCurrent / streamVolumeMax;
            streamID = soundPool.play(soundPoolMap.get(1), volume, volume, 1, loop, 1f);
        } else {
            initializeAlarm();
            // Play once the alarm sound has finished loading
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float volume = streamVolumeCurrent / streamVolumeMax;
                    streamID = soundPool.play(soundPoolMap.get(1), volume, volume, 1, loop, 1f);

                }
            });
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The device must be an InMinewDevice, or this cast throws ClassCastException.
        dest.writeParcelable((InMinewDevice) mMinewDevice, flags);
        dest.writeByte((byte) (isFindMode ? 1 : 0));
        dest.writeString(nickname);
    }

    /**
     * Each event gets this tag's own reaction first, then the alarm check, then is forwarded to
     * mMinewTagListener if one is set.
     */
    public MinewDeviceListener minewDeviceListener = new MinewDeviceListener() {
        @Override
        public void onUpdateValue(MinewDevice minewDevice, MinewDeviceValue minewDeviceValue) {

            ValueIndex valueIndex = minewDeviceValue.getIndex();
            switch (valueIndex) {

                case ValueIndex_Connected:
                    // A missing nickname, or the literal text "null", is replaced permanently by
                    // the default name before it is used in notifications.
                    if (nickname == null || "null".equals(nickname))
                        nickname = mContext.getResources().getString(R.string.antilost);

                    if (minewDeviceValue.isBool()) {
                        NotifycationTools.createNotifcation(nickname + mContext.getString(R.string.connected), mContext);
                        // Reconnecting silences any alarm and clears isPlaying, so the next button
                        // press starts the alarm rather than stopping it.
                        if (soundPool != null)
                            soundPool.stop(streamID);
                        isPlaying = false;
                    } else {
                        NotifycationTools.createNotifcation(nickname + mContext.getString(R.string.disconnect), mContext);

                    }
                    break;
                default:
                    break;
            }

            // Runs on every value update, not only connection changes, so while disconnected each
            // update restarts the alarm; playSound stops the previous stream first.
            if (!minewDevice.getValue(ValueIndex.ValueIndex_Connected).isBool()) {

                boolean applosealert = minewDevice.getValue(ValueIndex.ValueIndex_AppLoseAlert).isBool();

                if (applosealert && !isFindMode()) {

                    playSound(0);

                }
            }

            if (mMinewTagListener != null)
                mMinewTagListener.onUpdateValue(minewDevice, minewDeviceValue);


        }

        @Override
        public void onSendData(MinewDevice minewDevice, InstrucIndex instrucIndex, boolean success) {
            if (mMinewTagListener != null)
                mMinewTagListener.onSendData(minewDevice, instrucIndex, success);

        }


        @Override
        public void onReceiveInstructionfromDevice(InstrucIndex index, MinewDevice minewDevice) {

            switch (index) {

                case InstrucIndex_ButtonPushed:
                    Log.e("tag", "InstrucIndex_ButtonPushed");

                    // While the app is in take-picture mode, the button sends a local
                    // "com.melrelix.takepic" broadcast instead of toggling the alarm.
                    if (MinewTagManager.takepicture) {

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.melrelix.takepic"));

                    }

                    else if (isPlaying) {
                        soundPool.stop(streamID);
                        isPlaying = false;
                    } else {
                        playSound(0);
                        isPlaying = true;
                    }


                    break;

            }
            // Forwarded for every instruction, including button presses already handled above.
            if (mMinewTagListener != null)
                mMinewTagListener.onReceiveInstructionfromDevice(index, minewDevice);

        }
    };
    private boolean isPlaying;


}
