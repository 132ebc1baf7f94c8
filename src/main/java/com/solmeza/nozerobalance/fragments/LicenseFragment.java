/*
 * Builds a license screen with a coloured logo and a message whose terms and privacy phrases are
 * tappable links. The logo depends on the mobile operator stored as JSON in DataProvider. With an
 * operator it shows the app abbreviation, a "·" and the operator's country; without one it shows
 * the full app name. initLicenceMessage formats the license string and reduces it to plain text,
 * then lays clickable and underline spans over the two phrases. Each clickable span opens
 * WebViewActivity with a link taken from a string resource.
 */
package com.solmeza.nozerobalance.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.WebViewActivity;
import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.google.gson.Gson;

public class LicenseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_license, container, false);
        // When no JSON is stored, Gson returns null for the null input, which selects the app-name
        // branch below.
        String json = (String) DataProvider.getInstance(getActivity()).getParam(DataProvider.Params.MOBILE_OPERATOR);
        MobileOperator mMobileOperator = new Gson().fromJson(json, MobileOperator.class);
        Spannable span;
        if (mMobileOperator != null) {
            String countryName = mMobileOperator.getCountry();
            span = new SpannableString(getString(R.string.app_abbr) + "·" + countryName);
            // Colours only the first three characters; the "·" separator and the country keep the
            // default colour.
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.licence_logo)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String appName = getString(R.string.app_name);
            span = new SpannableString(appName);
            // Without an operator the whole app name gets the logo colour.
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.licence_logo)), 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView tvLogo = rootView.findViewById(R.id.tvLogo);
        tvLogo.setText(span);
        initLicenceMessage(rootView);
        return rootView;
    }

    private void initLicenceMessage(View rootView) {
        TextView tvMessage = rootView.findViewById(R.id.tvMessage);
        String terms = getString(R.string.terms_conditions);
        String privacy = getString(R.string.privacy_policy);
        // license_message is a format string whose two placeholders receive the terms and privacy
        // phrases.
        String licence = String.format(getString(R.string.license_message), terms, privacy);
        // Html.fromHtml followed by toString drops all markup spans, leaving plain text. The
        // phrase positions below are searched in this text, and the only spans are the ones added
        // here.
        String licenceStr = Html.fromHtml(licence).toString();
        SpannableString spannableString = new SpannableString(licenceStr);
        ClickableSpan clickableTerms = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // WebViewActivity receives a load tag and the R.string.conditions value as the
                // link; the privacy span sends its own pair.
                intent.putExtra("LOAD", "CONDITION_LINK");
                intent.putExtra("LINK", getString(R.string.conditions));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Overriding without calling super sets only the colour, so ClickableSpan's
                // default underline is not drawn; the UnderlineSpans below add it back.
                ds.setColor(getResources().getColor(R.color.material_blue_800));
            }
        };
        ClickableSpan clickablePrivacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("LOAD", "PRIVACY_LINK");
                intent.putExtra("LINK", getString(R.string.privacy));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.material_blue_800));
            }
        };
        // lastIndexOf picks the phrase's final occurrence. For example, in "Accept Terms and
        // Privacy" with terms "Terms" the span covers 7 to 12. The text must contain both phrases,
        // because a -1 start makes setSpan throw.
        spannableString.setSpan(clickableTerms, licenceStr.lastIndexOf(getString(R.string.terms_conditions)), licenceStr.lastIndexOf(getString(R.string.terms_conditions)) + getString(R.string.terms_conditions).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickablePrivacy, licenceStr.lastIndexOf(getString(R.string.privacy_policy)), licenceStr.lastIndexOf(getString(R.string.privacy_policy)) + getString(R.string.privacy_policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), licenceStr.lastIndexOf(getString(R.string.terms_conditions)), licenceStr.lastIndexOf(getString(R.string.terms_conditions)) + getString(R.string.terms_conditions).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), licenceStr.lastIndexOf(getString(R.string.privacy_policy)), licenceStr.lastIndexOf(getString(R.string.privacy_policy)) + getString(R.string.privacy_policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMessage.setText(spannableString);
        // LinkMovementMethod is required for the clickable spans to react to taps.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
