/*
 * Shows a fixed software license agreement inside the container that the base activity provides,
 * with a back control that closes the screen. onCreate inflates the agreement layout and adds it
 * to that container. It then builds the text in one TextView: a plain string is set first, and the
 * remaining pieces are appended after it, some parsed from HTML so they carry link spans. Setting
 * a link movement method at the end makes those spans react to taps. The back button is the only
 * state kept in a field, and onDestroy clears it.
 */
package com.drabenia.eqall.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabenia.eqall.R;

/**
 * Builds on the base activity's window: it adds one inflated layout to the base's fragment
 * container and holds no state besides the back button.
 */
public class SwAgreementActivity extends MainActivity {
    /**
     * Set in onCreate from the inflated layout and cleared in onDestroy, so it is null outside
     * that span.
     */
    private ImageView backButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the base activity is set up before this screen looks up the container and
        // adds its layout to it.
        super.onCreate(savedInstanceState);

        isRootScreen = false;

        // Inflated with no parent and attachToRoot false, so the layout's own root layout
        // parameters are not applied; the addView call below supplies them instead.
        View view = LayoutInflater.from(this).inflate(R.layout.sw_agreement, null, false);

        LinearLayout layout = findViewById(R.id.fragmentContainer);
        // Adds the layout so it fills the container in both directions; without these explicit
        // parameters the container would use its defaults, because the inflation above kept none.
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // This search starts from the activity rather than from the inflated view; it finds the
        // text view only because the layout was added to the window's container on the line above.
        TextView text = findViewById(R.id.swagreementTextView);

        // setText replaces any text the layout gave the view, and every later piece is appended to
        // it, so the agreement reads in the order of the calls below.
        text.setText("1. THIS IS A CONTRACT. CAREFULLY READ ALL THE TERMS AND CONDITIONS CONTAINED IN THIS AGREEMENT. IF YOU DO NOT AGREE TO THESE TERMS AND CONDITIONS, SIMPLY DO NOT INSTALL AND USE THE SOFTWARE.\n\n2. License. Contoso Networks Inc. (the \"Licensor\"), hereby grants to you a non-exclusive right to use the eQall software program, the documentation for the software and such revisions for the software and documentation as the Licensor may make available to you from time to time (collectively, the \"Licensed Materials\"). You may not use, copy, modify or transfer the Licensed Materials, in whole or in part, except as expressly provided for by this Agreement.\n\n3. Ownership. By paying the purchase price for the Licensed Materials, you are entitled to use the Licensed Materials according to the terms of this Agreement. The Licensor, however, retains sole and exclusive title to, and ownership of, the Licensed Materials, regardless of the form or media in or on which the original Licensed Materials and other copies may exist. You acknowledge that the Licensed Materials are not your property and understand that any and all use and/or transfer of the Licensed Materials is subject to the terms of this Agreement.\n\n4. Term. This license is effective until terminated. This license will terminate if you fail to comply with any terms or conditions of this Agreement or you transfer possession of the Licensed Materials to a third party in violation of this Agreement. You agree that upon such termination, you will return the Licensed Materials to the Licensor, at its request.\n\n5. No Unauthorized Copying or Modification. The Licensed Materials are copyrighted and contain proprietary information and trade secrets of the Licensor. Unauthorized copying, modification or reproduction of the Licensed Materials is expressly forbidden. Further, you may not reverse engineer, decompile, disassemble or electronically transfer the Licensed Materials, or translate the Licensed Materials into another language.\n\n6. Protection And Security. You agree not to deliver or otherwise make available the Licensed Materials or any part thereof to any person other than the Licensor or its employees, without the prior written consent of the Licensor. You agree to use your best efforts and take all reasonable steps to safeguard the Licensed Materials to ensure that no unauthorized person shall have access thereto and that no unauthorized copy, publication, disclosure or distribution thereof, in whole or in part, in any form, shall be made.\n\n\n7. WARRANTY. THE LICENSED MATERIALS ARE PROVIDED ON AN \"AS IS\" BASIS. THE LICENSOR MAKES NO REPRESENTATIONS OR WARRANTIES THAT THE LICENSED MATERIALS ARE, OR WILL BE, FREE FROM ERRORS, DEFECTS, OMISSIONS, INACCURACIES, FAILURES, DELAYS OR INTERRUPTIONS INCLUDING, WITHOUT LIMITATION, ANY IMPLIED WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, LACK OF VIRUSES, ACCURACY OR COMPLETENESS OF RESPONSES, CORRESPONDENCE TO DESCRIPTION OR NON-INFRINGEMENT. THE ENTIRE RISK ARISING OUT OF THE USE OR PERFORMANCE OF THE LICENSED MATERIALS REMAINS WITH YOU.\n\n8. LIMITATION OF LIABILITY AND REMEDIES. IN NO EVENT SHALL THE LICENSOR OR ANY OTHER PARTY WHO HAS BEEN INVOLVED IN THE CREATION, PRODUCTION OR DELIVERY OF THE LICENSED MATERIALS BE LIABLE FOR ANY CONSEQUENTIAL, INCIDENTAL, DIRECT, INDIRECT, SPECIAL, PUNITIVE OR OTHER DAMAGES, INCLUDING, WITHOUT LIMITATION, LOSS OF DATA, LOSS OF PHONE CALLS, LOSS OF BUSINESS PROFITS, BUSINESS INTERRUPTION, LOSS OF BUSINESS INFORMATION, OR OTHER PECUNIARY LOSS, ARISING OUT OF THE USE OR INABILITY TO USE THE LICENSED MATERIALS, EVEN IF THE LICENSOR OR SUCH OTHER PARTY HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES. YOU AGREE THAT YOUR EXCLUSIVE REMEDIES, AND THE LICENSOR'S OR SUCH OTHER PARTY'S ENTIRE LIABILITY WITH RESPECT TO THE LICENSED MATERIALS, SHALL BE AS SET FORTH HEREIN, AND IN NO EVENT SHALL THE LICENSOR'S OR SUCH OTHER PARTY'S LIABILITY FOR ANY DAMAGES OR LOSS TO YOU OR EXCEED THE LICENSE FEE PAID FOR THE LICENSE MATERIALS.\n\nThe foregoing limitation, exclusion and disclaimers apply to the maximum extent permitted by applicable law.\n\n9.  Emergency 911 Calls . YOU EXPRESSLY ACKNOWLEDGE THAT EMERGENCY 911 CALLS MAY NOT FUNCTION WHEN USING THE CONTOSO PRODUCTS AND THAT CONTOSO NETWORKS INC. OR ANY AFFILIATES (AGENTS) SUBSIDIARIES, PARTNERS OR EMPLOYEES ARE NOT LIABLE FOR SUCH CALLS. IF YOU ARE NOT COMFORTABLE WITH THIS LIMITATION YOU SHOULD MAKE ARRANGEMENTS FOR AN ALTERNATE MEANS OF ACCESSING 911 SERVICE OR DISCONTINUE USE OF THE SERVICE.\n\n10. Compliance With Laws. You may not use the Licensed Materials for any illegal purpose or in any manner that violates applicable domestic or foreign law. You are responsible for compliance with all domestic and foreign laws governing Voice over Internet Protocol (VoIP) calls.\n\n11. Export Control Laws. The Licensed Materials are controlled by the export laws and regulations of the United States as they may be amended from time to time. You are responsible for full compliance with these laws as applicable.\n\n12. Entire Agreement. It is understood that this Agreement constitutes the complete and exclusive agreement between you and the Licensor and supersede any proposal or prior agreement or license, oral or written, and any other communications related to the subject matter hereof. If one or more of the provisions of this Agreement is found to be illegal or unenforceable, this Agreement shall not be rendered inoperative but the remaining provisions shall continue in full force and effect.\n\n13. No Waiver. Failure by either you or the Licensor to enforce any of the provisions of this Agreement or any rights with respect hereto shall in no way be considered to be a waiver of such provisions or rights, or to in any way affect the validity of this Agreement. If one or more of the provisions contained in this Agreement are found to be invalid or unenforceable in any respect, the validity and enforceability of the remaining provisions shall not be affected.\n\n14. Governing Law. This Agreement shall be governed by and constructed in accordance with the laws of the state of Florida, without regard to choice of law provisions that would cause the application of the law of another jurisdiction.\n\n15. Attorneys' Fees. In the event of any litigation or other dispute arising as a result of or by reason of this Agreement, the prevailing party in any such litigation or other dispute shall be entitled to, in addition to any other damages assessed, its reasonable attorneys' fees, and all other costs and expenses incurred in connection with settling or resolving such dispute.\n\n16. GNU General Public License V2.0.\nCertain software utilized in eQall is free software licensed under the GNU Public License V2.0. This software and its modifications are available to you free of cost and can be obtained by requesting such software from Contoso directly contacting us at ");
        // Html.fromHtml turns the anchor into a span that carries its target, and append keeps
        // that span, but the span reacts to taps only once the movement method is set. The
        // trailing period lies outside the anchor, so it is shown but is not part of the link.
        text.append(Html.fromHtml("<a href=\"mailto:sales@contoso.example\">sales@contoso.example</a>."));
        text.append("\n\nA small fee to distribute such software may apply. The list of utilized open source software you can find at the ");
        // getText, unlike getString, returns the resource as a CharSequence, so any styling or
        // link markup in that string resource stays on the appended text.
        text.append(getApplicationContext().getText(R.string.free_software_list));
        text.append(".");
        text.append("\n\n Please make sure you download the GNU General Public License V2.0 from ");
        // Parsed the same way as the mail link: the visible text and the link target are written
        // separately in the anchor, so changing one does not change the other.
        text.append(Html.fromHtml("<a href=\"https://www.gnu.org\">www.gnu.org</a>."));
        text.append("\n\nIf you have any questions about this Agreement, please write to\n\nContoso Networks\n100 Example Road\nSuite 100\nSpringfield, Examplestate 00000\n\nor send us EMAIL to ");
        text.append(Html.fromHtml("<a href=\"mailto:sales@contoso.example\">sales@contoso.example</a>."));
        text.append("\nCopyright \u00a9 2003-2019 Contoso Networks\n\n\n");
        // Clickable lets the view take touch events at all; together with the next line, this
        // makes the appended anchors open when tapped.
        text.setClickable(true);
        // LinkMovementMethod passes taps on link spans in the text to their targets; without it,
        // the links appended above are drawn but do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        // Looked up in the inflated view rather than the activity, so the search stays within this
        // screen's own layout.
        backButton = view.findViewById(R.id.back);
        // finishActivity comes from the base activity, and the lambda keeps a reference to this
        // activity for as long as the view holds the listener.
        backButton.setOnClickListener(v -> finishActivity());
    }

    @Override
    protected void onDestroy() {
        // Cleared before the base teardown so the activity no longer points at the inflated view
        // through this field.
        backButton = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Only delegates to the base class.
        super.onResume();
    }

}
