/*
 * Shows an alert whose title and message are string resource ids, kept in the fragment arguments
 * so they survive recreation; web and email addresses in the message become tappable links.
 */
package com.zenrotro.touchtask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;

public class MessageDialogFragment extends DialogFragment
{
    public static MessageDialogFragment newInstance(final int title, final int message)
    {
        MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("msg", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final int titleId = getArguments().getInt("title");

        final int messageId = getArguments().getInt("msg");


        SpannableString message = new SpannableString(getResources().getString(messageId));
        // Linkify adds link spans only for web and email addresses; the rest of the text stays
        // plain.
        Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

}
