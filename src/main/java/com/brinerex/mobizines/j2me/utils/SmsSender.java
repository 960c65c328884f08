/*
 * Sends a text SMS through the wireless messaging API on a background thread, either to the number
 * in an "sms:" URL or to one the user types into a PhoneNumberScreen. handleSmsUrl splits the URL
 * into a number and a body. When the number is empty it pushes a PhoneNumberScreen owned by a new
 * SmsSender that holds the body, and that sender's onNumberEntered later sends the message.
 * sendSms stores the recipient and text in fields that the worker thread reads, and the user hears
 * of success or failure through MMobi.showMessage.
 */
package com.brinerex.mobizines.j2me.utils;

import com.brinerex.mobizines.j2me.display.KeyHandler;
import com.brinerex.mobizines.j2me.display.PhoneNumberScreen;
import com.brinerex.mobizines.j2me.multi.MMobi;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 *  SMS Input class.
 *  This class retreives values from the PhoneNumberScreen 
 *  and triggers the sending of the default SMS.
 */
public final class SmsSender implements KeyHandler, CommandListener
{
    /**
     * number and body are read by the sender thread after sendSms sets them, so they are shared
     * between that thread and the caller.
     */
    private String number = "";
    private String body = "";
    private static final Command OK_COMMAND = new Command("OK", Command.ITEM, 0);
    private String url = "";


    public SmsSender(){}
    /**
     * Used for the number-entry path, so the pending body is kept until onNumberEntered supplies a
     * recipient.
     */
    private SmsSender(String body)
    {
        this.body = body;
    }

    public final void handleSmsUrl(String pr)
    {
        if(pr.startsWith("sms:"))
        {   
            int colon = pr.indexOf(':');
            // The number runs from after the colon up to '?', or to the end when there is no
            // query; "sms:12345?body=hi" gives colon 3, numberEnd 9, number "12345" and body "hi".
            int numberEnd = pr.indexOf('?', colon);
            if(colon != -1)
            {
                if(numberEnd==-1)
                    numberEnd = pr.length();
                String messageBody = "";
                
                // The body is everything after the first "body=", so any parameters that follow it
                // become part of the message text.
                int bodyLength = pr.indexOf("body=") + 5;
                if (pr.length() > bodyLength)
                    messageBody = pr.substring(bodyLength);
                
                // A difference of one means nothing lies between ':' and '?', as in
                // "sms:?body=hi", so the user is asked for a number instead.
                if(numberEnd-colon == 1)
                {
                    PhoneNumberScreen gui = new PhoneNumberScreen("Enter friends phone number ('#' for clear)", new SmsSender(messageBody));
                    MMobi.getCanvas().pushScreen(gui);
                }
                else
                    sendSms(pr.substring(colon + 1, numberEnd), messageBody);
            }
            else
            {
                MMobi.showMessage("SMS Sending has failed. If you intended to send an SMS please check that SMS sending is allowed in your phone's java permissions for this application.");
            }
        }
        else
            MMobi.showMessage("SMS Sending has failed. If you intended to send an SMS please check that SMS sending is allowed in your phone's java permissions for this application.");
    }

    public final void sendSms(String recipient, String msg)
    {
        this.number = recipient;
        this.body = msg;

        Thread sender = new Thread()
        {
            public final void run()
            {
                // Checked inside the thread, so an empty number reports failure to the user
                // without opening a connection.
                if (number == null || number.length() == 0)
                {
                    MMobi.showMessage("SMS Sending has failed. If you intended to send an SMS please check that SMS sending is allowed in your phone's java permissions for this application.");
                    return;
                }

                try
                {

                    // On low-memory devices the display is hidden while the connection is open,
                    // and the finally block shows it again whether sending succeeded or failed.
                    if (MMobi.lowMemoryDevice)
                        MMobi.hideDisplay();

                    // The third argument asks the connection to report timeouts, and any failure
                    // from opening through sending ends in the generic failure message.
                    MessageConnection mc = (MessageConnection)Connector.open("sms://" + number, Connector.WRITE, true);

                    TextMessage message = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(body);

                    mc.send(message);
                    mc.close();
                    MMobi.showMessage("The SMS was sent successfully.");
                }
                catch (Exception e)
                {
                    MMobi.showMessage("SMS Sending has failed. If you intended to send an SMS please check that SMS sending is allowed in your phone's java permissions for this application.");
                }
                finally
                {
                    if (MMobi.lowMemoryDevice)
                        MMobi.showDisplay();
                }
            }
        };
        sender.setPriority(Thread.NORM_PRIORITY);
        sender.start();
    }



    /**
     * Called with the typed number; the body is the one the private constructor captured.
     */
    public final void onNumberEntered(String phoneNumber)
    {
        this.sendSms(phoneNumber, this.body);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // OK_COMMAND is matched by identity before any command type is tested, so it is handled
        // here even though its type is ITEM.
        if (c == OK_COMMAND)
        {
            // An empty url leaves the current screen in place and sends nothing.
            if (url == null || url.length() <= 0)
                return;
            MMobi.getCanvas().popScreen();
            handleSmsUrl(url);
        }
        else if (c.getCommandType() == Command.OK)
        {
            // transmit
            MMobi.getCanvas().popScreen();
            // Resends with the number and body already stored in the fields by the last sendSms
            // call.
            sendSms(number, body);
        }
        else if (c.getCommandType() == Command.CANCEL)
        {
            MMobi.getCanvas().popScreen();
        }
    }
}
