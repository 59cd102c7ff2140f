package com.veldato.universalpictures.fiftyshadesofgrey.inbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.DataManager;
import com.veldato.universalpictures.fiftyshadesofgrey.common.LayoutAdjuster;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;

import java.util.ArrayList;

/**
 * Binds MessageEntity rows to cell_inboxmessage views. It holds the caller's list reference, so
 * the caller's replacement of that list is only seen through a new adapter.
 */
public class InboxMessagesListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<MessageEntity> mMessageList;


    /**
     * Leaves mMessageList unset. getCount and getView need the two-argument constructor.
     */
    public InboxMessagesListAdapter(Context context) {
        this.mContext = context;
    }

    public InboxMessagesListAdapter(Context context, ArrayList<MessageEntity> messageList) {
        this.mContext = context;
        this.mMessageList = messageList;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_inboxmessage, null);

            holder = new ViewHolder();
            holder.messageTitle = (TextView) convertView.findViewById(R.id.lblMessageTitle);
            holder.messageDate = (TextView) convertView.findViewById(R.id.lblMessageDate);
            holder.messageIcon = (ImageView) convertView.findViewById(R.id.ivIconMessage);
            holder.readMsgIndicator = (LinearLayout) convertView.findViewById(R.id.v_readMsg);

            final View rootView = convertView;

            // Posted to run later on this thread's looper, once per newly inflated row. Recycled
            // rows keep the fitting applied when they were created.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    LayoutAdjuster.sharedInstance().fitToScreen(mContext, (ViewGroup)rootView,DataManager.mXRate,DataManager.mYRate,DataManager.mXRate,DataManager.mXRate);
                }
            });

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Getting the message
        MessageEntity message = mMessageList.get(position);
        // A null entry returns the row untouched, so a recycled view keeps the previous row's
        // content.
        if(message != null){
            //Add data to the UI
            holder.messageDate.setText(DateUtils.getRelativeTimeSpanString(message.getCreationDate().getTime()));
            holder.messageTitle.setText(message.getSubject());

            // Get message type name
            String msgTypeName = "";
            boolean msgTypeIsNull = isMessageTypeNull(message);

            //setup color of indicator
            int color = 0;
            if (!msgTypeIsNull) {
                // Color.parseColor throws IllegalArgumentException on a malformed hex string,
                // which would abort getView.
                color = Color.parseColor(message.getMessageTypeEntity().getColorHexValue());
            }


            // Recycled rows may still be faded from a read message
            convertView.setAlpha(1f);
            // Read wins over important. A read, important message shows grey at 30% opacity, not
            // red.
            if (message.isRead()) {
                convertView.setAlpha(0.3f);
                color = mContext.getResources().getColor(R.color.grey);
            } else if (message.isImportant()) {
                color = mContext.getResources().getColor(R.color.isImportant_red);
            }
            holder.readMsgIndicator.setBackgroundColor(color);

            //setup icon
            if (!msgTypeIsNull) {
                msgTypeName = message.getMessageTypeEntity().getName();
                Drawable icon = mContext.getResources().getDrawable(R.drawable.message_icon_envelope);

                // Every type name other than exactly "Assignment" gets the envelope.
                if ("Assignment".equals(msgTypeName)) {
                    icon = mContext.getResources().getDrawable(R.drawable.message_icon_assignment);
                }
                // SRC_ATOP recolours the icon's opaque pixels with the same colour as the
                // indicator bar.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                holder.messageIcon.setImageDrawable(icon);

            } else {
                holder.messageIcon.setImageDrawable(null);
            }
        }
        return convertView;
    }

    private boolean isMessageTypeNull(MessageEntity msg) {
        return msg.getMessageTypeEntity() == null;
    }

    static class ViewHolder {
        TextView messageDate;
        TextView messageTitle;
        ImageView messageIcon;
        LinearLayout readMsgIndicator;
    }
}
