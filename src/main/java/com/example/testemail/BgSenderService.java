/*
 * Started service that emails message files queued in the pending_emails folder under the app's
 * files directory. Each start command runs checkEmailsAndSend: with pending files and a network it
 * calls sendNextEmail, otherwise it registers cr for connectivity changes, and cr then sends once
 * a network appears. sendNextEmail starts one worker thread that reads every .eml file, sends it
 * over SMTP with JavaMail and deletes it after a successful send. The static flags
 * email_is_sending and email_send_request keep a second worker from starting and remember requests
 * that arrive mid-send. When the pass ends, the worker posts emailSent or emailNotSent to h, so
 * the flag reset and any retry run on h's thread.
 */
package com.example.testemail;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class BgSenderService extends Service {

    public final String tag = "BgSenderService";

    /**
     * Set before the worker starts and cleared only by emailSent or emailNotSent; while it is
     * true, sendNextEmail starts no other thread. Being static, it is shared by every instance of
     * the service.
     */
    static boolean email_is_sending = false;
    /**
     * Set when sendNextEmail finds pending files while a send is running; the handler runnables
     * clear it and call checkEmailsAndSend once, however many such calls came in.
     */
    static boolean email_send_request = false;


    /**
     * Set in onCreate so the anonymous receiver can call the service's methods.
     */
    BgSenderService serviceInstance;

    /**
     * Registered only when files are pending but there is no network; it unregisters itself once a
     * network appears or the queue is empty.
     */
    BroadcastReceiver cr;
    ConnectivityManager cm;
    AlarmManager am;
    NotificationManager nm;
    Handler h;
    ExecutorService es;

    public BgSenderService() {
        Log.i(tag, "Service created...1");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Every start command, including restarts after a kill, re-checks the queue; the intent
        // itself is not read.
        checkEmailsAndSend ();
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        serviceInstance = this;
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        am =(AlarmManager)getSystemService(ALARM_SERVICE);
        cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // With no arguments the Handler binds to the Looper of the thread running onCreate, which
        // for a service is the main thread.
        h = new Handler();

        cr = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(tag, "onReceive..." + intent);
                // Unregistering before sending stops later connectivity broadcasts from triggering
                // again; if still offline with files pending, the receiver stays registered for
                // the next broadcast.
                if (serviceInstance.isNetworkConnected()) {
                    Log.i (tag, "NetrokConnected");
                    serviceInstance.unregisterReceiver(cr);
                    serviceInstance.sendNextEmail();
                } else if (!serviceInstance.isAnyPendingEmail()){
                    serviceInstance.unregisterReceiver(cr);
                }
            }
        };

        Log.i(tag, "Service created...2");
    }
    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        Log.i(tag, "Service started...");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases cr if it still waits for connectivity; it throws when cr is not registered.
        try {
            unregisterReceiver(cr);
        } catch (IllegalArgumentException e) {
        }
    }
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    /**
     * Counts any entry in the folder, not only .eml files. For example, a folder holding one
     * leftover attachment and no .eml file still returns true.
     */
    public boolean isAnyPendingEmail () {
        File working_dir = new File(getFilesDir() + "/pending_emails");
        if (working_dir.exists()) {
            File[] filesArray = working_dir.listFiles();
            if (filesArray.length == 0) {
                return false;
            }
            return true;
          }
        return false;
    }

    void sendNextEmail () {
        Log.i (tag, "sendNextEmail");

        if (isAnyPendingEmail() && !email_is_sending) {
            email_is_sending = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String send_to = new String();
                    String send_header = new String();
                    String send_body = new String();
                    String send_attach = new String();

                    Log.i(tag, "sending started ");

                    File working_dir = new File(getFilesDir() + "/pending_emails");

                    if (!working_dir.exists()) {
                        Log.i(tag, "pending_emails not found ");
                    } else {
                        File[] filesArray = working_dir.listFiles();
                        if (filesArray.length == 0) {
                            Log.i(tag, "pending_emails is empty ");
                        } else {
                            // Each readable *.eml file holds: recipient, subject, attachment name, body
                            for (File dataFile : filesArray) {
                                // The suffix check has no dot, so both "a.eml" and "xeml" match.
                                if (dataFile.isFile() && dataFile.canRead() && dataFile.getName().endsWith("eml")) {
                                    Log.i(tag, "next email data = " + dataFile.getName());
                                    InputStream in = null;
                                    try {
                                        in = new FileInputStream(dataFile);
                                    } catch (Throwable t) {
                                        Log.i(tag, "io expetion " + t.toString());
                                    }
                                    if (in != null) {
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                        try {
                                            // Each readLine takes a single line, so the body must
                                            // sit on one line; a file with only two lines leaves
                                            // send_attach and send_body null, and it is skipped by
                                            // the check below.
                                            send_to = reader.readLine();
                                            send_header = reader.readLine();
                                            send_attach = reader.readLine();
                                            send_body = reader.readLine();
                                        } catch (Throwable t) {
                                            Log.i(tag, "2 io expetion " + t.toString());
                                        }
                                        Log.i(tag, "to = " + send_to);
                                        Log.i(tag, "header = " + send_header);
                                        Log.i(tag, "attachement = " + send_attach);
                                        Log.i(tag, "body = " + send_body);
                                        try {
                                            in.close();
                                        } catch (Throwable t) {
                                            Log.i(tag, " 3 io expetion " + t.toString());
                                        }
                                        // The attachment name is resolved inside working_dir; null
                                        // becomes "" because the File constructor throws
                                        // NullPointerException on a null child.
                                        File attach_file = new File(working_dir, send_attach == null ? "" : send_attach);
                                        // A file missing its attachment or body line is skipped.
                                        // Otherwise && binds tighter than ||, so the attachment
                                        // must exist and be readable unless its name is the
                                        // literal "empty", which means no attachment.
                                        if (send_attach != null && send_body != null && (attach_file.exists() && attach_file.canRead() || "empty".equals(send_attach))) {

                                            // Authenticated SMTP over SSL on port 465, with the
                                            // socket created by SSLSocketFactory.
                                            Properties props = new Properties();
                                            props.put("mail.smtp.auth", "true");
                                            props.put("mail.smtp.socketFactory.port", "465");
                                            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                                            props.put("mail.smtp.port", "465");
                                            props.put("mail.smtp.host", "smtp.mailer.example");

                                            // A new session is built for each file; the
                                            // Authenticator supplies the credentials when the
                                            // server asks for authentication.
                                            Session session = Session.getInstance(props,
                                                    new Authenticator() {
                                                        protected PasswordAuthentication getPasswordAuthentication() {
                                                            return new PasswordAuthentication("reports@mailer.example", "YOUR_SMTP_PASSWORD");
                                                        }
                                                    });

                                            try {

                                                MimeMessage message = new MimeMessage(session);
                                                // A failure here is only logged, and the message is
                                                // still built and sent.
                                                try {
                                                    message.setFrom(new InternetAddress("reports@mailer.example", "Report Mailer"));
                                                } catch (Throwable t) {
                                                    Log.i(tag, " new InternetAddress exception " + t.toString());
                                                }
                                                message.setRecipients(Message.RecipientType.TO,
                                                        InternetAddress.parse(send_to));
                                                message.setSubject(send_header);
                                                MimeBodyPart messageBodyPart;

                                                // With an attachment, the message is a multipart
                                                // holding the body as a plain text part followed by
                                                // the file part, named after the file. Without one,
                                                // the body alone is sent as UTF-8 HTML.
                                                if (!"empty".equals(send_attach)) {
                                                    MimeBodyPart messageTextPart = new MimeBodyPart();
                                                    messageTextPart.setText(send_body);
                                                    Multipart multipart = new MimeMultipart();
                                                    messageBodyPart = new MimeBodyPart();
                                                    DataSource source = new FileDataSource(attach_file);
                                                    messageBodyPart.setDataHandler(new DataHandler(source));
                                                    messageBodyPart.setFileName(attach_file.getName());
                                                    multipart.addBodyPart(messageTextPart);
                                                    multipart.addBodyPart(messageBodyPart);
                                                    message.setContent(multipart);
                                                } else {
                                                    message.setText(send_body, "UTF-8", "html");
                                                }
                                                // Connects, sends and closes in one call, throwing
                                                // MessagingException if any step fails.
                                                Transport.send(message);
                                                Log.i(tag, "email sent ");
                                                // Reached only after a successful send. For "empty",
                                                // attach_file names a file called empty in the folder, which
                                                // is removed too if present. On MessagingException
                                                // both files stay for the next pass.
                                                attach_file.delete();
                                                dataFile.delete();
                                            } catch (MessagingException e) {
                                                Log.e(tag, "email not  sent " + e.toString());
                                            }
                                        } else {
                                            // The data file stays in the folder, so
                                            // isAnyPendingEmail remains true and this pass ends
                                            // with emailNotSent.
                                            Log.i(tag, "attachement error " + attach_file + " " + attach_file.exists() + " " + attach_file.canRead());
                                        }
                                    }
                                }
                            }
                            Log.i(tag, "email Thread end ");
                            // Any entry left after the pass, whether a failed send or a skipped
                            // file, selects emailNotSent; an empty folder selects emailSent.
                            if (serviceInstance.isAnyPendingEmail()) {
                                h.post(emailNotSent);
                            } else {
                                h.post(emailSent);
                            }
                        }
                    }

                }

            });
            // The thread is not joined, so sendNextEmail returns at once while the sends continue
            // in the background.
            t.start();
        } else if (isAnyPendingEmail()&&email_is_sending){
            email_send_request = true;
        }
    }


    boolean isNetworkConnected () {

        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected; a network that is still connecting counts as connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) ? activeNetwork.isConnectedOrConnecting() : false;
    }

    void checkEmailsAndSend () {
        if (isAnyPendingEmail()) {
            if (isNetworkConnected()){
                sendNextEmail();
            } else {
                // The receiver is registered at runtime for the connectivity-change broadcast and
                // handles it in cr's onReceive.
                IntentFilter intFilt=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(cr, intFilt);
            }
        }

    }

    /**
     * If a request arrived during the pass, it reruns checkEmailsAndSend; otherwise, when offline,
     * it waits for connectivity through cr. When online with no request, the remaining files wait
     * for the next start command.
     */
    Runnable emailNotSent = new Runnable () {
        @Override
        public void run() {
            email_is_sending = false;
            if (email_send_request){
                email_send_request = false;
                checkEmailsAndSend ();
            }  else if (!isNetworkConnected()) {
                IntentFilter intFilt=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(cr, intFilt);
            }
        }
    };

    /**
     * Clears the flag and reruns checkEmailsAndSend only when a request came in during the pass.
     */
    Runnable emailSent = new Runnable () {
        @Override
        public void run() {
            email_is_sending = false;
            if (email_send_request){
                email_send_request = false;
                checkEmailsAndSend ();
            }
        }
    };

}
