/*
 * Shows the text of a scanned code, decides what kind of content it is from its prefix, reformats
 * it for display and sharing, and wires the screen's buttons to matching system intents. init
 * reads the "result" extra, stores it raw in mTextToShare, then Datashow picks one category
 * (phone, mail, SMS, web link, all-digit product code, vCard or plain text), shows that category's
 * buttons and may replace both the shown text and mTextToShare with a formatted version. The
 * share, copy and new-sticky buttons all read mTextToShare at click time, so they get the
 * formatted text. The open buttons call openAction with the raw string, which checks the prefix
 * again and launches the matching intent. A note created through request code 105 is passed back
 * to this screen's caller, and the screen then closes.
 */
package com.gs.stickit.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.EmailDoCoMoResultParser;
import com.gs.stickit.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class QrScanResultActivity extends BaseActivity {
    SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");

    ImageView result_type_icon;
    TextView result_type_text, result_date, result_txt;
    LinearLayout open_layout, share_layout, amazon_layout, Product_search_layout;
    TextView mOpenButton;
    /**
     * Text used by share, copy and new sticky. It starts as the raw scan; Datashow replaces it for
     * phone, mail, SMS and vCard results, and leaves it raw for links, digits and plain text.
     */
    String mTextToShare = "";
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        // init looks views up by id, so it must run after setContentView.
        init();
    }

    /**
     * Only request 105, which openNewSticky uses, with RESULT_OK forwards the note activity's data
     * to this activity's caller and finishes. Any other result only reaches the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 105: a new sticky was created from this result, pass it back and close
        if (requestCode == 105 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the views, reads the scan from the intent and attaches each button before Datashow
     * decides which of them to reveal.
     */
    void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mOpenButton = (TextView) findViewById(R.id.openbutton);

        result_type_icon = (ImageView) findViewById(R.id.result_type_icon);
        result_type_text = (TextView) findViewById(R.id.result_type_text);

        result_txt = (TextView) findViewById(R.id.result_txt);
        // Precondition: the launching intent carries a non-null "result" extra, because Datashow
        // and openAction call toLowerCase on it.
        final String result = getIntent().getStringExtra("result");
        mTextToShare = result;
        result_txt.setText(result);
        amazon_layout = (LinearLayout) findViewById(R.id.amazon_layout);
        Product_search_layout = (LinearLayout) findViewById(R.id.Product_search_layout);
        open_layout = (LinearLayout) findViewById(R.id.open_layout);
        share_layout = (LinearLayout) findViewById(R.id.share_layout);
        // This button and open_layout both go through openAction. For an all-digit result that
        // opens a product search, and Datashow reveals this button only for such results.
        amazon_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAction(result);
            }
        });
        Product_search_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode keeps the whole scan inside the q parameter. For example, "a b&c"
                // becomes "a%20b%26c".
                OpenLink("https://www.google.com/search?q=" + Uri.encode(result));
            }
        });
        open_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAction(result);
            }
        });
        // mTextToShare is read when the button is clicked, so the share carries whatever Datashow
        // left there.
        share_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Scan Result");
                sendIntent.putExtra(Intent.EXTRA_TEXT, mTextToShare);
                startActivity(Intent.createChooser(sendIntent, "choose one"));
            }
        });
        findViewById(R.id.create_sticky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewSticky();
            }
        });
        findViewById(R.id.copy_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard();
            }
        });
        // Datashow runs after the raw text is set and may overwrite it. Linkify therefore runs
        // afterwards, so links are built over the final shown text.
        Datashow(result);
        Linkify.addLinks(result_txt, Linkify.ALL);
        setAdHolder((ViewGroup) findViewById(R.id.ad_holder));
    }

    /**
     * Prefixes are tested on a lowercased copy, so "TEL:" and "tel:" both match, but substrings
     * are cut from the original to keep its case. The branches are tried in order and only the
     * first match applies. An empty string matches none of them, not even the digit pattern, and
     * ends up as Text.
     */
    public void Datashow(String result) {
        String strRes = result.toLowerCase();
        if (strRes.startsWith("tel:")) {
            open_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Phone number");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.phone));
            // Drops the four characters of "tel:". For example, "tel:+15551234" shows and shares
            // "+15551234", while openAction still receives the prefixed string for the dialer.
            String number = result.substring(4, result.length());
            result_txt.setText(number);
            mTextToShare = number;
        } else if (strRes.startsWith("matmsg:")) {
            // Parses the scanner's stored QrScannerActivity.mResult rather than the result
            // parameter. If the parser returns null, mailRes keeps the raw text.
            EmailAddressParsedResult emailResult = (new EmailDoCoMoResultParser()).parse(QrScannerActivity.mResult);
            String mailRes = result;
            if (emailResult != null) {
                mailRes = "";
                String[] getTo = emailResult.getTos();
                String[] getCc = emailResult.getCCs();
                String body = emailResult.getBody();
                String subject = emailResult.getSubject();
                String to = "";
                // Every address is followed by ", ". Two recipients a@x and b@y therefore give
                // "a@x, b@y, ".
                if (getTo != null && getTo.length > 0) {
                    for (int i = 0; i < getTo.length; i++) {
                        to += getTo[i] + ", ";
                    }
                }

                String cc = "";
                if (getCc != null && getCc.length > 0) {
                    for (int i = 0; i < getCc.length; i++) {
                        cc += getCc[i] + ", ";
                    }
                }
                // Lines appear in the order to, cc, body, subject, and each part that is empty is
                // left out.
                if (!TextUtils.isEmpty(to)) {
                    mailRes += getString(R.string.to) + to + "\n";
                }
                if (!TextUtils.isEmpty(cc)) {
                    mailRes += getString(R.string.cc) + cc + "\n";
                }
                if (!TextUtils.isEmpty(body)) {
                    mailRes += getString(R.string.body) + body + "\n";
                }
                if (!TextUtils.isEmpty(subject)) {
                    mailRes += getString(R.string.subject) + subject + "\n";
                }
            }

            result_txt.setText(mailRes);
            mTextToShare = mailRes;
            open_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Mail");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));
        } else if (strRes.startsWith("mailto:")) {
            // The To line is always written, even when empty. Cc, body and subject are added only
            // when non-empty.
            MailTo emailResult = MailTo.parse(result);
            String mailRes = "";
            mailRes += getString(R.string.to) + emailResult.getTo() + "\n";
            String cc = emailResult.getCc();
            String body = emailResult.getBody();
            String subject = emailResult.getSubject();

            if (!TextUtils.isEmpty(cc)) {
                mailRes += getString(R.string.cc) + cc + "\n";
            }
            if (!TextUtils.isEmpty(body)) {
                mailRes += getString(R.string.body) + body + "\n";
            }
            if (!TextUtils.isEmpty(subject)) {
                mailRes += getString(R.string.subject) + subject + "\n";
            }

            result_txt.setText(mailRes);
            mTextToShare = mailRes;
            open_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Mail");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.email));
        } else if (strRes.startsWith("sms:") || strRes.startsWith("smsto:")) {////////////sms
            // SMS text becomes one line per colon-separated piece; see getSmsDisplay.
            String sms = getSmsDisplay(result);
            result_txt.setText(sms);
            mTextToShare = sms;
            open_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Sms");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.message));
        } else if (strRes.startsWith("http://") || strRes.startsWith("https://")) {/////// link
            open_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Web link");
            Linkify.addLinks(result_type_text, Linkify.WEB_URLS);
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.url));
        } else if (strRes.matches("[0-9]+")) { ////////////barcode
            amazon_layout.setVisibility(View.VISIBLE);
            Product_search_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Product");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_barcode));
        } else if (strRes.startsWith("begin:vcard")) {    ///////////contact
            mOpenButton.setText(R.string.create_contact);
            open_layout.setVisibility(View.VISIBLE);
            result_type_text.setText(R.string.contact);
            mTextToShare = getVcardInfo(result);
            result_txt.setText(mTextToShare);
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.phone));
        } else {
            Product_search_layout.setVisibility(View.VISIBLE);
            result_type_text.setText("Text");
            result_type_icon.setImageDrawable(getResources().getDrawable(R.drawable.text));
        }


    }

    /**
     * Summarises the first vCard parsed from the text, one item per line: the name, the first
     * value of each organization, then each phone, email, URL and address. If no vCard is parsed,
     * it shows a toast and returns "".
     */
    String getVcardInfo(String result) {
        String output = "";
        VCard vcard = Ezvcard.parse(result).first();

        if (vcard != null) {
            // A vCard with only a formatted name shows that name in place of "family given".
            String last = vcard.getStructuredName() != null ? vcard.getStructuredName().getFamily()
                    : vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() : "";
            String first = vcard.getStructuredName() != null ? vcard.getStructuredName().getGiven() : "";
            Log.d("barcode", "names : " + vcard.getTelephoneNumbers().size());
            // The name line is family, then a space, then given. Family "Doe" and given "Jane"
            // give "Doe Jane".
            output += last + " " + first + "\n";

            List<Organization> organizations = vcard.getOrganizations();
            if (organizations.size() > 0) {
                for (int j = 0; j < organizations.size(); j++) {

                    Organization org = organizations.get(j);
                    // Only an organization's first value is used; any further values it has are
                    // skipped.
                    if (org.getValues().size() > 0) {
                        output += org.getValues().get(0) + "\n";
                    }


                }
            }

            if (vcard.getTelephoneNumbers().size() > 0) {
                List<Telephone> numbers = vcard.getTelephoneNumbers();
                for (int j = 0; j < numbers.size(); j++) {
                    Telephone tel = numbers.get(j);
                    output += tel.getText() + "\n";

                    Log.d("barcode", "phone : " + tel.getText() + " types : " + tel.getTypes().size());
                }


            }
            if (vcard.getEmails().size() > 0) {
                List<Email> emails = vcard.getEmails();
                for (int j = 0; j < emails.size(); j++) {

                    output += vcard.getEmails().get(j).getValue() + "\n";
                }
            }

            List<Url> urls = vcard.getUrls();
            if (urls.size() > 0) {

                for (int j = 0; j < urls.size(); j++) {
                    output += urls.get(j).getValue() + "\n";
                }
            }

            List<Address> addresses = vcard.getAddresses();
            if (addresses.size() > 0) {
                for (int j = 0; j < addresses.size(); j++) {
                    Address add = addresses.get(j);
                    String fullAddress = "";
                    // Each address takes four lines in the order street, region, postal code,
                    // country. The newline after the country comes from the outer append.
                    fullAddress += add.getStreetAddress() + "\n";
                    fullAddress += add.getRegion() + "\n";
                    fullAddress += add.getPostalCode() + "\n";
                    fullAddress += add.getCountry();
                    output += fullAddress + "\n";
                }
            }

        } else {
            Toast.makeText(this, "vcard is null", Toast.LENGTH_SHORT).show();
        }
        return output;
    }

    /**
     * Shared by the link, web search and product search actions. If no installed app accepts the
     * ACTION_VIEW intent, a long toast replaces the launch.
     */
    public void OpenLink(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            String detailedMessage = "No application can handle this request. Please install a web browser or check your URL.";
            Toast.makeText(this, detailedMessage, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * ACTION_DIAL with the full "tel:" URI opens the dialer with the number filled in but places
     * no call. FLAG_ACTIVITY_NEW_TASK starts it in a new task.
     */
    private void phoneCall(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Checks the raw result with the same prefixes as Datashow, but in its own order: mailto comes
     * before matmsg, and sms and smsto are separate branches. Plain text matches no branch, so
     * nothing happens.
     */
    public void openAction(String result) {
        if (result.toLowerCase().startsWith("tel:")) {
            phoneCall(result);
        } else if (result.toLowerCase().startsWith("mailto:")) {
            OpenmailIntent(result);
        } else if (result.toLowerCase().startsWith("matmsg:")) {// email
            openMatMail();
        } else if (result.toLowerCase().startsWith("sms:")) {
            OpenSmsIntent(result);
        } else if (result.toLowerCase().startsWith("smsto:")) {
            // Replaces the six-character "smsto:" prefix so OpenSmsIntent sees one form. For
            // example, "smsto:123:hi" becomes "sms:123:hi".
            result = "sms:" + result.substring(6, result.length());
            OpenSmsIntent(result);

        } else if (result.toLowerCase().startsWith("http://") || result.toLowerCase().startsWith("https://")) {
            OpenLink(result);
        } else if (result.toLowerCase().startsWith("begin:vcard")) {
            createContactIntent(result);
        } else if (result.toLowerCase().matches("[0-9]+")) {
            // The result is appended without encoding. Only digits reach this branch, so no
            // escaping is needed.
            OpenLink("https://www.amazon.com/gp/search?keywords=" + result + "+&tag=AMAZON_ASSOCIATE_TAG");
        }


    }

    /**
     * Strips the sms: or smsto: prefix, splits the rest on ':' and puts each non-empty piece on
     * its own line. "SMSTO:555123:Hello" gives "555123\nHello\n", and a body containing colons is
     * split further: "sms:5:a:b" gives "5\na\nb\n".
     */
    public String getSmsDisplay(String result) {
        String sms = "";

        if (result.toLowerCase().startsWith("sms:")) {
            result = result.substring(4);
        } else if (result.toLowerCase().startsWith("smsto:")) {
            result = result.substring(6);
        }
        String res[] = result.split(":");
        for (int i = 0; i < res.length; i++) {
            if (!TextUtils.isEmpty(res[i]))
                sms += res[i] + "\n";
        }
        return sms;
    }

    /**
     * Expects the "sms:<number>:<body>" form produced by openAction. res[0] is "sms", and pieces
     * after index 2 are dropped, so "sms:555:hi:there" sends the body "hi". Intent.setData clears
     * the type set above, so when a number is present the intent carries only the sms: URI.
     */
    public void OpenSmsIntent(String result) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        smsIntent.setType("vnd.android-dir/mms-sms");

        // "sms:<number>:<body>"
        String res[] = result.split(":");
        if (res.length > 1) {
            smsIntent.setData(Uri.parse("sms:" + res[1]));
        }
        if (res.length > 2) {
            smsIntent.putExtra("sms_body", res[2]);
        }
        startActivity(smsIntent);
    }

    /**
     * Passes the whole mailto URI as the intent data, so the receiving mail app reads the
     * recipients and other fields itself. A missing handler produces a short toast.
     */
    public void OpenmailIntent(String uriText) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(uriText));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There was an issue performing this action!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the mail from the parsed fields instead of a URI: a bare "mailto:" limits handlers to
     * mail apps, and the recipient arrays go in as extras. If the stored scan does not parse as a
     * DoCoMo mail message, nothing is launched and no message is shown.
     */
    void openMatMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        EmailAddressParsedResult emailResult = (new EmailDoCoMoResultParser()).parse(QrScannerActivity.mResult);
        if (emailResult != null) {
            String[] getTo = emailResult.getTos();
            String[] getCc = emailResult.getCCs();
            String body = emailResult.getBody();
            String subject = emailResult.getSubject();

            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, getTo);
            emailIntent.putExtra(Intent.EXTRA_CC, getCc);
            if (!TextUtils.isEmpty(body)) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }
            if (!TextUtils.isEmpty(subject)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "There was an issue performing this action!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses the android.text clipboard API and copies only when mTextToShare is non-null. The toast
     * is shown before the text is set.
     */
    public void copyToClipboard() {
        if (mTextToShare != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            clipboard.setText(mTextToShare);
        }
    }

    /**
     * Request code 105 is the one onActivityResult matches to forward the new note and close this
     * screen.
     */
    public void openNewSticky() {

        Intent i = new Intent(this, NewNoteActivity.class);
        i.putExtra(Intent.EXTRA_TEXT, mTextToShare);
        startActivityForResult(i, 105);
    }

    /**
     * Opens the system contact editor for the first parsed vCard. The name goes in the NAME extra,
     * and every organization, phone, email, URL and address becomes a ContentValues row in the
     * DATA list, with its MIME type naming the row's kind. A null vCard gives a toast instead.
     */
    public void createContactIntent(String result) {
        VCard vcard = Ezvcard.parse(result).first();
        if (vcard != null) {
            // A vCard with only a formatted name shows that name in place of "family given".
            String last = vcard.getStructuredName() != null ? vcard.getStructuredName().getFamily()
                    : vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() : "";
            String first = vcard.getStructuredName() != null ? vcard.getStructuredName().getGiven() : "";
            Log.d("barcode", "names : " + vcard.getTelephoneNumbers().size());
            Intent contactIntent = new Intent(Intent.ACTION_INSERT);
            contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, last + " " + first);
            String output = last + " " + first + "\n";
            ArrayList<ContentValues> data = new ArrayList<ContentValues>();
            List<Organization> organizations = vcard.getOrganizations();
            if (organizations.size() > 0) {
                for (int j = 0; j < organizations.size(); j++) {
                    Organization org = organizations.get(j);
                    ContentValues vcv;
                    // Only organizations with at least one value produce a company row.
                    if (org.getValues().size() > 0) {
                        vcv = new ContentValues();
                        vcv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                        vcv.put(ContactsContract.CommonDataKinds.Organization.COMPANY, org.getValues().get(0));
                        output += org.getValues().get(0) + "\n";
                        data.add(vcv);
                    }


                }
            }

            if (vcard.getTelephoneNumbers().size() > 0) {
                List<Telephone> numbers = vcard.getTelephoneNumbers();
                for (int j = 0; j < numbers.size(); j++) {
                    ContentValues vcv = new ContentValues();
                    Telephone tel = numbers.get(j);
                    // The PHONE extra is overwritten on each pass, so it ends up holding the last
                    // number. Every number still gets its own row.
                    contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, tel.getText());
                    vcv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    vcv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, tel.getText());
                    // Only the first TYPE of a number is checked. "fax" maps to work fax and
                    // "cell" to mobile, while any other type leaves the row without a TYPE.
                    if (tel.getTypes().size() > 0) {
                        Log.d("barcode", "type " + tel.getTypes().get(0).getValue());
                        if ("fax".equalsIgnoreCase(tel.getTypes().get(0).getValue())) {
                            vcv.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                        } else if ("cell".equalsIgnoreCase(tel.getTypes().get(0).getValue())) {
                            vcv.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        }
                    }
                    output += tel.getText() + "\n";
                    data.add(vcv);
                    Log.d("barcode", "phone : " + tel.getText() + " types : " + tel.getTypes().size());

                }


            }
            contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            if (vcard.getEmails().size() > 0) {
                List<Email> emails = vcard.getEmails();
                for (int j = 0; j < emails.size(); j++) {
                    ContentValues vcv = new ContentValues();
                    vcv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    vcv.put(ContactsContract.CommonDataKinds.Email.ADDRESS, vcard.getEmails().get(j).getValue());
                    // Like PHONE, the EMAIL extra ends up holding the last address, while every
                    // address is also added as a row.
                    contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, vcard.getEmails().get(j).getValue());
                    output += vcard.getEmails().get(j).getValue() + "\n";
                    data.add(vcv);

                }
            }

            List<Url> urls = vcard.getUrls();
            if (urls.size() > 0) {

                for (int j = 0; j < urls.size(); j++) {
                    Url urlobject = urls.get(j);
                    ContentValues cv = new ContentValues();
                    cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    cv.put(ContactsContract.CommonDataKinds.Website.URL, urlobject.getValue());
                    output += urlobject.getValue() + "\n";
                    data.add(cv);
                }
            }

            List<Address> addresses = vcard.getAddresses();
            if (addresses.size() > 0) {
                for (int j = 0; j < addresses.size(); j++) {
                    ContentValues cv = new ContentValues();
                    Address add = addresses.get(j);
                    cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, add.getCountry());
                    cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, add.getRegion());
                    cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, add.getPostalCode());
                    cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, add.getStreetAddress());
                    String fullAddress = "";
                    fullAddress += add.getStreetAddress() + "\n";
                    fullAddress += add.getRegion() + "\n";
                    fullAddress += add.getPostalCode() + "\n";
                    fullAddress += add.getCountry();
                    Log.d("barcode", "address : " + add.toString() + " full " + add.getExtendedAddress());
                    Log.d("barcode", "cv " + cv.toString());
                    // The formatted address joins street, region, postcode and country with
                    // newlines, in the same layout getVcardInfo shows, alongside the separate
                    // structured fields.
                    cv.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, fullAddress);
                    output += fullAddress + "\n";
                    data.add(cv);
                }
            }
            startActivity(contactIntent);
        } else {
            Toast.makeText(this, "vcard is null", Toast.LENGTH_SHORT).show();
        }
    }

}
