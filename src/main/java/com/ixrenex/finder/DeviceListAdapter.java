/*
 * Shows a list of MinewTag devices in a RecyclerView, one row per tag, with an image, a name and a
 * connection status line. setData replaces the list and redraws every row, and until it is called
 * the list is empty. On each bind, the row's holder fills its views from its tag. The image is a
 * PNG in the app's external DCIM folder named after the tag's MAC address, decoded at reduced size
 * with the options from getBitOptions. Click and long-click callbacks report the row's current
 * layout position, and they are attached only if a listener was set before binding.
 */
package com.ixrenex.finder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrenex.finder.minewTag.MinewTag;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.utils.Tools;

import java.io.File;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> {

    /**
     * The caller's list is stored as is, so after the caller changes it, setData must be called
     * again for the rows to refresh.
     */
    private List<MinewTag> mMinewDevices;
    private Context mContext;
    /**
     * Null until set, and rows bound while it is null get no listeners.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public DeviceListAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout params on the item layout's root are not applied against
        // the RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.device_item, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.setDataAndUi(mMinewDevices.get(position));
        // Listeners are set again on every bind, replacing those left from an earlier bind of the
        // same recycled holder.
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time instead of using the bound position, so
                    // the index stays right after items move.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so the view's normal click
                    // handling can still run when the touch ends.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is drawn before setData is called.
        return mMinewDevices != null ? mMinewDevices.size() : 0;
    }

    public void setData(List<MinewTag> minewDevices) {
        this.mMinewDevices = minewDevices;
        notifyDataSetChanged();
    }

    public MinewTag getData(int position) {
        // Throws if position is out of range or if setData was never called.
        return mMinewDevices.get(position);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mName;
        private TextView mDistance;
        private MinewTag mMinewDevice;
        private ImageView mHeadImage;

        public MyViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            mDistance = itemView.findViewById(R.id.data);
            mHeadImage = itemView.findViewById(R.id.iv_headimage);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void setDataAndUi(MinewTag minewDevice) {
            String dcimPath = mContext.getExternalFilesDir(
                    Environment.DIRECTORY_DCIM).getAbsolutePath();
            // The file name is the MAC address with its colons removed, so AA:BB:CC:DD:EE:FF maps
            // to AABBCCDDEEFF.png.
            File tempFile = new File(dcimPath + "/" + minewDevice.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue().replaceAll(":","")+".png");
            // With no saved image, the row falls back to the launcher icon.
            if(tempFile.exists()){
                mHeadImage.setBackground(mContext.getDrawable(R.drawable.rectangle));
                // Decoded with the sample size computed by getBitOptions instead of at full
                // resolution.
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(),getBitOptions(tempFile));
                mHeadImage.setImageBitmap(bitmap);
            }else{
                mHeadImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_launcher));
            }
            mMinewDevice = minewDevice;
            String nickname = minewDevice.getNickname();
            // A null or empty nickname falls back to the R.string.antilost label.
            if(nickname != null && nickname.length() > 0){
                mName.setText(nickname);
            }else{
                mName.setText(mContext.getResources().getString(R.string.antilost));
            }

            boolean isConnected = minewDevice.mMinewDevice.getValue(ValueIndex.ValueIndex_Connected).isBool();
            if(isConnected){
                // The distance is the raw float followed by m, so a value of 2.5 appears as 2.5m
                // after the connected label.
                mDistance.setText(mContext.getString(R.string.connctedanddistance) + minewDevice.mMinewDevice.getValue(ValueIndex.ValueIndex_Distance).getFloatValue() + "m");
            }else {
                String disconnecttime=minewDevice.mMinewDevice.getValue( ValueIndex.ValueIndex_DisappearTime).getStringValue();
                // When no disappear time is stored, the unknown label is shown in its place.
                if(disconnecttime!=null) {
                    mDistance.setText(mContext.getString(R.string.disconnectandtime )+ disconnecttime);
                }else {
                    mDistance.setText(mContext.getString(R.string.disconnectandtime )+mContext.getString(R.string.unknown));
                }
            }
        }
    }

    /**
     * First decodes only the image bounds, then asks Tools.computeSampleSize for an inSampleSize
     * that fits a budget of 350 * 350 = 122500 pixels. It then switches off bounds-only mode so
     * the returned options decode real pixels. The file is read twice: once here and once by the
     * caller.
     */
    public static BitmapFactory.Options getBitOptions(File tempFile){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(tempFile.getAbsolutePath(), opts);
        int iconWidth = 350;
        int maxNumOfPixels = iconWidth * iconWidth;
        opts.inSampleSize = Tools.computeSampleSize(opts, -1, maxNumOfPixels);
        opts.inJustDecodeBounds = false;
        return opts;
    }

    /**
     * Both callbacks get the row view and its layout position at the time of the event.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
