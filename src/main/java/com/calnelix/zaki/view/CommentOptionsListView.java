/*
 * A menu overlay with three options, copy, delete and report, for a comment. init inflates the
 * layout into this view, looks up the three item views and wires each click to the matching
 * callback of an optional listener. Callers toggle single items with hideItem and showItem, which
 * use the codes 1, 2 and 3, and register the listener with setOnCommentOptionsViewListener. Clicks
 * before a listener is registered do nothing.
 */
package com.calnelix.zaki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calnelix.zaki.R;

public class CommentOptionsListView extends ConstraintLayout {

    private View deleteCommentItem;
    private View reportCommentItem;
    private View copyCommentItem;
    OnCommentOptionsViewListener onCommentOptionsViewListener;

    public CommentOptionsListView(Context context) {
        super(context);
        init();
    }

    public CommentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommentOptionsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the item fields are set before any other method runs;
     * without it hideItem or showItem would dereference null fields. Inflating with this as root
     * attaches the layout's children here, which is why findViewById on this view finds the items.
     */
    private void init() {

        inflate(getContext(), R.layout.comment_options_list, this);
        this.setBackgroundResource(R.color.colorPrimaryTrans);

        copyCommentItem = this.findViewById(R.id.copyCommentItem);

        // Each handler reads the listener field at click time, so a listener that is set or
        // replaced later still receives the clicks.
        copyCommentItem.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onCommentOptionsViewListener != null) {
                                onCommentOptionsViewListener.onCopyComment();
                            }
                        }
        });
        deleteCommentItem = this.findViewById(R.id.deleteCommentItem);
        deleteCommentItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCommentOptionsViewListener != null) {
                    onCommentOptionsViewListener.onDeleteComment();
                }
            }
        });
        reportCommentItem = this.findViewById(R.id.reportCommentItem);
        reportCommentItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCommentOptionsViewListener != null) {
                    onCommentOptionsViewListener.onReportComment();
                }
            }
        });
    }

    /**
     * Codes map 1 to delete, 2 to copy and 3 to report, and any other value is ignored. For
     * example, hideItem(2) sets the copy row to GONE, so it also takes no space in the layout.
     */
    public void hideItem(int item) {
        if (item == 1) {
            deleteCommentItem.setVisibility(View.GONE);
        } else if (item == 2) {
            copyCommentItem.setVisibility(View.GONE);
        } else if (item == 3) {
            reportCommentItem.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of hideItem with the same codes; showItem(3) makes the report row visible again.
     */
    public void showItem(int item) {
        if (item == 1) {
            deleteCommentItem.setVisibility(View.VISIBLE);
        } else if (item == 2) {
            copyCommentItem.setVisibility(View.VISIBLE);
        } else if (item == 3) {
            reportCommentItem.setVisibility(View.VISIBLE);
        }
    }


   public interface OnCommentOptionsViewListener {
         void onCopyComment();
        void onDeleteComment();
        void onReportComment();
    }

    public void setOnCommentOptionsViewListener(OnCommentOptionsViewListener onCommentOptionsViewListener) {
        this.onCommentOptionsViewListener = onCommentOptionsViewListener;
    }
}
