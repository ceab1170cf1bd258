/*
 * Flattens the dev menu into a single RecyclerView list in which each non-empty category becomes a
 * header row followed by its options. One view-type value, taken from DevOption.getType, selects
 * both the layout and the holder class, and headers and unknown types fall back to the header
 * layout. Each holder binds only its own option type, shows the current value and writes user
 * edits back to the option.
 */
package com.talnemex.tools.dev.menu;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talnemex.tools.dev.R;
import com.talnemex.tools.dev.menu.options.ActionOption;
import com.talnemex.tools.dev.menu.options.EditableBooleanOption;
import com.talnemex.tools.dev.menu.options.EditableTextOption;
import com.talnemex.tools.dev.menu.options.TextOption;

import java.util.ArrayList;
import java.util.Collection;

public class DevMenuAdapter extends RecyclerView.Adapter<DevMenuAdapter.BaseHolder> {

    /**
     * Negative so it cannot collide with the DevOption type constants 0 to 3.
     */
    private static final int TYPE_HEADER = -1;

    private final ArrayList<DevOption> mItems = new ArrayList<>();

    /**
     * The list is copied once from the categories present at construction, so options added to
     * DevMenu afterwards appear only in a newly created adapter.
     */
    public DevMenuAdapter() {
        final DevMenu devMenu = DevMenu.getInstance();
        for (DevCategory category : devMenu.getCategories()) {
            final Collection<DevOption> options = category.getOptions();
            // Empty categories are skipped so that no header appears without rows under it.
            if (!options.isEmpty()) {
                mItems.add(new Header(category.getTitleRes()));
                for (DevOption option : options) {
                    mItems.add(option);
                }
            }
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return createHolder(view, viewType);
    }

    /**
     * This switch and the one in createHolder must map view types in step; otherwise a holder's
     * findViewById calls would look in a layout built for another row kind.
     */
    private int getLayoutId(int viewType) {
        int layoutId;
        switch (viewType) {
            case DevOption.TYPE_ACTION:
                layoutId = R.layout.dev_menu_action;
                break;
            case DevOption.TYPE_TEXT:
                layoutId = R.layout.dev_menu_text;
                break;
            case DevOption.TYPE_EDITABLE_TEXT:
                layoutId = R.layout.dev_menu_editable_text;
                break;
            case DevOption.TYPE_EDITABLE_BOOLEAN:
                layoutId = R.layout.dev_menu_editable_boolean;
                break;
            // Header shares the default branch, so an unknown type still gets the header layout
            // and holder; HeaderHolder.bind then leaves it blank because the type is not
            // TYPE_HEADER.
            case TYPE_HEADER:
            default:
                layoutId = R.layout.dev_menu_header;
                break;
        }
        return layoutId;
    }

    @NonNull
    private BaseHolder createHolder(View view, int viewType) {
        BaseHolder holder;
        switch (viewType) {
            case DevOption.TYPE_ACTION:
                holder = new ActionHolder(view);
                break;
            case DevOption.TYPE_TEXT:
                holder = new TextHolder(view);
                break;
            case DevOption.TYPE_EDITABLE_TEXT:
                holder = new EditableTextHolder(view);
                break;
            case DevOption.TYPE_EDITABLE_BOOLEAN:
                holder = new EditableBooleanHolder(view);
                break;
            case TYPE_HEADER:
            default:
                holder = new HeaderHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the item's own type as the view type means RecyclerView only hands a recycled
        // holder to items of the same kind.
        return mItems.get(position).getType();
    }

    public static abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * Receives the item at the holder's position; each subclass checks the type before
         * casting, so a mismatched option is left unbound instead of causing a cast failure.
         */
        public abstract void bind(DevOption option);
    }

    private static final class ActionHolder extends BaseHolder {
        private final TextView mText;

        public ActionHolder(View view) {
            super(view);
            mText = (TextView) view.findViewById(R.id.text);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == DevOption.TYPE_ACTION) {
                final ActionOption action = (ActionOption) option;
                mText.setText(action.getTitleRes());
                // A fresh listener is set on every bind, so a recycled row runs the action of the
                // item it now shows, not the one it held before.
                mText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.run();
                    }
                });
            }
        }
    }

    private static final class TextHolder extends BaseHolder {
        private final TextView mHeader;
        private final TextView mText;

        public TextHolder(View view) {
            super(view);
            mHeader = (TextView) view.findViewById(R.id.header);
            mText = (TextView) view.findViewById(R.id.text);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == DevOption.TYPE_TEXT) {
                final TextOption textOption = (TextOption) option;
                mHeader.setText(textOption.getTitleRes());
                mText.setText(textOption.getText());
            }
        }
    }

    private static final class EditableTextHolder extends BaseHolder implements View.OnClickListener {
        private final TextView mHeader;
        private final TextView mText;
        /**
         * Set in bind and read by the click handler and the dialog, so it refers to the item most
         * recently bound to this row.
         */
        private EditableTextOption mOption;

        public EditableTextHolder(View view) {
            super(view);
            mHeader = (TextView) view.findViewById(R.id.header);
            mText = (TextView) view.findViewById(R.id.text);
            // The whole row reacts to clicks, not just the value text.
            view.setOnClickListener(this);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == DevOption.TYPE_EDITABLE_TEXT) {
                mOption = (EditableTextOption) option;
                mHeader.setText(mOption.getTitleRes());
                updateValue();
            }
        }

        private void updateValue() {
            mText.setText(mOption.getText());
        }

        @Override
        public void onClick(View v) {
            // The editor is seeded from getValue with the cursor placed at its end, whereas the
            // row itself displays getText.
            final View view = DialogHelper.inflateDialogView(v.getContext(), R.layout.dev_menu_edit_dialog);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text);
            editText.setText(mOption.getValue());
            editText.setSelection(editText.getText().length());
            new AlertDialog.Builder(v.getContext())
                    .setView(view)
                    .setTitle(mOption.getTitleRes())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the OK button stores the text, and dismissing the dialog leaves
                            // the option unchanged. updateValue then refreshes the row from
                            // getText.
                            mOption.setValue(editText.getText().toString());
                            updateValue();
                        }
                    }).show();
        }
    }

    private static final class EditableBooleanHolder extends BaseHolder {
        private final SwitchCompat mSwitcher;

        public EditableBooleanHolder(View view) {
            super(view);
            mSwitcher = (SwitchCompat) view.findViewById(R.id.switcher);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == DevOption.TYPE_EDITABLE_BOOLEAN) {
                final EditableBooleanOption booleanOption = (EditableBooleanOption) option;
                // The old listener is cleared before the switch is set, so restoring this item's
                // value on a recycled row does not write into the previously bound option.
                mSwitcher.setOnCheckedChangeListener(null);
                update(booleanOption);
                mSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        booleanOption.setValue(isChecked);
                        // Re-reads the value after storing it, so the switch shows what the option
                        // now holds.
                        update(booleanOption);
                    }
                });
            }
        }

        private void update(EditableBooleanOption booleanOption) {
            mSwitcher.setText(booleanOption.getTitleRes());
            mSwitcher.setChecked(booleanOption.getValue());
        }
    }

    private static final class HeaderHolder extends BaseHolder {

        private final TextView mHeader;

        public HeaderHolder(View itemView) {
            super(itemView);
            mHeader = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void bind(DevOption option) {
            if (option.getType() == TYPE_HEADER) {
                final Header header = (Header) option;
                mHeader.setText(header.getTitleRes());
            }
        }
    }

    /**
     * A list item that exists only for category titles; it reuses DevOption just to carry the
     * title resource and report TYPE_HEADER.
     */
    private static final class Header extends DevOption {

        public Header(int titleRes) {
            super(titleRes);
        }

        @Override
        public int getType() {
            return TYPE_HEADER;
        }
    }
}
