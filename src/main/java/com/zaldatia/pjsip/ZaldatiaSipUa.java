/*
 * Wraps the native pjsua SIP stack for one SipService and drives it from the service's
 * preferences. sipStart builds the core, logging, media and extra configs, registers a
 * UAStateReceiver as the native callback target, starts a MediaManager, creates a UDP transport, a
 * local account and the media transports, starts the stack and then ranks the codecs.
 * registerAccount must follow a successful start to add the server account and make it the
 * default; the call, DTMF, volume and status methods then act on that default account and on the
 * calls the receiver tracks. The created flag is the shared state that gates most operations;
 * cleanPjsua, called on restart, on failure and from sipStop, clears it and drops the receiver and
 * media manager. onGSMStateChanged holds an active SIP call while a cellular call is off-hook and
 * resumes it once the phone is idle again.
 */
package com.zaldatia.pjsip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.zaldatia.R;
import com.zaldatia.log.Logger;
import com.zaldatia.service.MediaManager;
import com.zaldatia.service.SipNotifications;
import com.zaldatia.service.SipService;
import com.zaldatia.sip.api.SipCallSession;
import com.zaldatia.sip.api.SipProfile;
import com.zaldatia.sip.api.SipProfileState;
import com.zaldatia.utils.PhoenixUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.csipsimple_config;
import org.pjsip.pjsua.pj_qos_type;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_cred_data_type;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_100rel_use;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_flag;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

public class ZaldatiaSipUa {

    public SipService service;
    public MediaManager mediaManager;

    /**
     * Static lock, so stack creation in sipStart is serialised across every instance in the
     * process, not just this one.
     */
    private static Object creatingSipStack = new Object();
    /**
     * Id of the UDP transport returned by createTransport; the local account in sipStart is bound
     * to it.
     */
    private Integer udpTranportId;
    /**
     * True only after pjsua.start succeeded and the codecs were ranked; cleanPjsua resets it, and
     * most call methods return -1 or do nothing while it is false.
     */
    boolean created = false;
    /**
     * Codec ids as reported by pjsua; static and filled only while null, so later restarts in the
     * same process reuse the first list.
     */
    public static ArrayList<String> codecs = null;
    /**
     * Id of the SIP call put on hold because a cellular call went off-hook; null when no such hold
     * is pending, and cleared once the call is re-invited.
     */
    private Integer hasBeenHoldByGSM = null;
    private SipProfileState sipProfileState = null;
    /**
     * Local SIP port handed to createTransport; 0 asks pjsip to bind any free port.
     */
    private int transportPort = 0;
    /**
     * Created lazily by sendDtmf for RTP tones and released by stopDialtoneGenerator.
     */
    private PjStreamDialtoneGenerator dialtoneGenerator;

    private UAStateReceiver userAgentReceiver;

    public ZaldatiaSipUa(SipService service) {
        this.service = service;
    }

    /**
     * Returns true when the stack is running; false means one of the init, transport, media
     * transport or start steps failed and the stack was torn down.
     */
    public boolean sipStart() {
        boolean status = true;

        // A second call tears the running stack down first, so sipStart always rebuilds from
        // current preferences.
        if (created) {
            cleanPjsua();
        }

        if (!created) {
            Logger.d("Starting sip stack");
            synchronized (creatingSipStack) {

                // create pjsua
                int createResult = pjsua.create();
                Logger.i("Created " + createResult);
                // create config
                pjsua_config cfg = new pjsua_config();
                pjsua_logging_config log_cfg = new pjsua_logging_config();
                pjsua_media_config media_cfg = new pjsua_media_config();

                csipsimple_config css_cfg = new csipsimple_config();

                // init pjsua

                pjsua.config_default(cfg);
                Logger.d("default cb");
                // Routes native callbacks through the wrapper struct; the Java object that
                // receives them is attached a few lines below, before init runs.
                cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);

                if (userAgentReceiver == null) {
                    Logger.d("creating UAStateReceiver....");
                    userAgentReceiver = new UAStateReceiver(this);
                }

                pjsua.setCallbackObject(userAgentReceiver);

                if (mediaManager == null) {
                    mediaManager = new MediaManager(service);
                }
                mediaManager.startService();

                Logger.d("Attach is done to callback");

                pjsua.csipsimple_config_default(css_cfg);
                // -- Turn settings
                int value = service.getPrefsWrapper().getTurnEnabled();
                if (value == 1) {
                    css_cfg.setTurn_username(pjsua
                            .pj_str_copy(service.getPrefsWrapper()
                                    .getPreferenceStringValue(
                                            "turn_username")));
                    css_cfg.setTurn_password(pjsua
                            .pj_str_copy(service.getPrefsWrapper()
                                    .getPreferenceStringValue(
                                            "turn_password")));
                }
                // Compact SIP header forms are switched off, so full header names are sent.
                css_cfg.setUse_compact_form_headers(pjsuaConstants.PJ_FALSE);

                // set config
                cfg.setUser_agent(pjsua.pj_str_copy(PhoenixUtil
                        .getUserAgent(service)));
                // One pjsua worker thread.
                cfg.setThread_cnt(1);

                // Add nameservers
                String vns = service.getPrefsWrapper().getNameServer();
                // An empty preference leaves pjsua's default name server settings untouched.
                if (vns.length() > 0) {
                    String[] pns = {
                            "8.8.8.8", "8.8.4.4"
                    };
                    try {
                        // Resolves the preferred host; on success it goes first, ahead of the two
                        // fixed addresses, giving three entries; if it can't be resolved only the
                        // two fixed ones are set.
                        String ns = InetAddress.getByName(vns)
                                .getHostAddress();
                        pj_str_t[] nameserver = {
                                pjsua.pj_str_copy(ns),
                                pjsua.pj_str_copy(pns[0]),
                                pjsua.pj_str_copy(pns[1])
                        };

                        // The count must match the array length, because the native side reads the
                        // array by that count.
                        cfg.setNameserver(nameserver);
                        cfg.setNameserver_count(nameserver.length);
                        Logger.d(
                                "Using nameserver " + vns);
                    } catch (UnknownHostException e) {
                        Logger.d(
                                "Our nameserver " + vns
                                        + " is not usable, using public nameservers "
                                        + pns[0] + " and " + pns[1]);
                        pj_str_t[] nameserver = {
                                pjsua.pj_str_copy(pns[0]),
                                pjsua.pj_str_copy(pns[1]),
                        };
                        cfg.setNameserver(nameserver);
                        cfg.setNameserver_count(nameserver.length);
                    }

                }

                if (service.getPrefsWrapper().getStunEnabled() == 1) {
                    cfg.setStun_host(pjsua.pj_str_copy(service.getPrefsWrapper()
                            .getStunServer()));
                }

                cfg.setNat_type_in_sdp(2);

                cfg.setEnable_unsolicited_mwi(1);
                cfg.setRequire_100rel(pjsua_100rel_use.PJSUA_100REL_OPTIONAL);

                pjsua.logging_config_default(log_cfg);
                log_cfg.setConsole_level(service.getPrefsWrapper().getLogLevel());
                log_cfg.setLevel(service.getPrefsWrapper().getLogLevel());
                log_cfg.setMsg_logging(pjsuaConstants.PJ_TRUE);

                pjsua.media_config_default(media_cfg);
                media_cfg.setChannel_count(1);
                // Sound device auto-close time comes from preferences rather than a fixed value.
                media_cfg.setSnd_auto_close_time(service.getPrefsWrapper()
                        .getAutoCloseTime());

                media_cfg.setEc_tail_len(service.getPrefsWrapper().getEchoCancellationTail());
                media_cfg.setEc_options(service.getPrefsWrapper().getEchoMode());
                media_cfg.setNo_vad(service.getPrefsWrapper().getNoVad());
                media_cfg.setQuality(service.getPrefsWrapper().getMediaQuality());
                media_cfg.setAudio_frame_ptime(service.getPrefsWrapper()
                        .getAudioFramePtime());
                media_cfg.setHas_ioqueue(service.getPrefsWrapper()
                        .getHasIOQueue());
                media_cfg.setIlbc_mode(service.getPrefsWrapper().getiLbcMode());
                // Jitter buffer settings in milliseconds, as pjsua defines them: initial prefetch
                // 150, maximum 360, prefetch between 60 and 240.
                media_cfg.setJb_init(150);
                media_cfg.setJb_max(360);
                media_cfg.setJb_max_pre(240);
                media_cfg.setJb_min_pre(60);

                // ICE
                media_cfg.setEnable_ice(service.getPrefsWrapper().getIceEnabled());
                if (value == 1) {
                    media_cfg.setEnable_turn(value);
                    media_cfg.setTurn_server(
                            pjsua.pj_str_copy(service.getPrefsWrapper()
                                    .getTurnServer()));
                }

                // Hands all four configs to the native init; from here value is a pjsua status
                // code.
                value = pjsua.csipsimple_init(cfg, log_cfg, media_cfg, css_cfg);
                if (value != pjsuaConstants.PJ_SUCCESS) {
                    String message = "Fail to init pjsua "
                            + pjsua.get_error_message(value).getPtr();
                    Logger.e(message);

                    // Failure here still runs cleanPjsua, so the receiver and media manager
                    // created above are stopped and dropped.
                    cleanPjsua();
                    status = false;

                } else {
                    // create udp transport
                    pjsip_transport_type_e transportType = pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;

                    // createTransport returns null on any failure, and that is the only signal
                    // checked here.
                    udpTranportId = createTransport(transportType, transportPort);
                    if (udpTranportId == null) {
                        cleanPjsua();
                        status = false;
                    } else {
                        // create account
                        int[] p_acc_id = new int[1];
                        // Adds a local account on the UDP transport without making it the default;
                        // registerAccount later sets the server account as default.
                        pjsua.acc_add_local(udpTranportId, pjsua.PJ_FALSE, p_acc_id);

                        // activate qos
                        pjsua_transport_config cfg1 = new pjsua_transport_config();
                        pjsua.transport_config_default(cfg1);

                        Logger.d("Activate qos for voice packets");
                        // Voice QoS marking for the media (RTP) sockets built by
                        // media_transports_create.
                        cfg1.setQos_type(pj_qos_type.PJ_QOS_TYPE_VOICE);

                        value = pjsua.media_transports_create(cfg1);
                        if (value != pjsuaConstants.PJ_SUCCESS) {
                            String message = "Fail to add media transport "
                                    + pjsua.get_error_message(value).getPtr();
                            Logger.e(message);
                            pjsua.csipsimple_destroy();

                            created = false;

                            status = false;

                        } else {

                            // Codec ranking only happens after a successful start, because the
                            // codec list is read from the running stack.
                            value = pjsua.start();
                            if (value != pjsua.PJ_SUCCESS) {
                                String message = "Fail to start pjsip  "
                                        + pjsua.get_error_message(value).getPtr();
                                Logger.e(message);

                                cleanPjsua();
                                status = false;

                            } else {
                                initCodecs();
                                setCodecsPriorities();
                                created = true;

                            }
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Runs only once per process while codecs is null; it copies each pjsua codec id by index,
     * from 0 to codecs_get_nbr minus one.
     */
    private void initCodecs() {
        if (codecs == null) {
            int nb_codecs = pjsua.codecs_get_nbr();
            Logger.d("Codec nbr : " + nb_codecs);
            codecs = new ArrayList<String>();
            for (int i = 0; i < nb_codecs; i++) {
                String codec_id = pjsua.codecs_get_id(i).getPtr();
                codecs.add(codec_id);
                Logger.d("Added codec " + codec_id);
            }
        }
    }

    /**
     * Returns the new transport id, or null if pjsua refuses the transport; error 120098 is logged
     * as the SIP port already being in use.
     */
    private Integer createTransport(
            pjsip_transport_type_e transportType, int port) {

        pjsua_transport_config cfg = new pjsua_transport_config();
        // One-slot array used as an out parameter for the native call.
        int[] tId = new int[1];
        pjsua.transport_config_default(cfg);
        cfg.setPort(port);

        int value = pjsua.transport_create(transportType, cfg, tId);
        if (value != pjsuaConstants.PJ_SUCCESS) {
            String message = "Fail to create transport "
                    + pjsua.get_error_message(value).getPtr();
            Logger.e(message);

            if (value == 120098) {
                message = "SIP Port is already in use";
            }
            Logger.i(message);
            return null;
        } else {
            return tId[0];
        }
    }

    /**
     * Ranks codecs by higher priority first: speex/8000 133, speex/16000 132, iLBC 131, GSM 130,
     * G722 129, PCMA 128, PCMU 127. G729, G7221 and every unlisted codec get 0, which disables
     * them. For example, if a peer offers PCMU and speex/8000, speex/8000 is preferred.
     */
    private void setCodecsPriorities() {
        // reseting priority
        if (codecs != null) {
            for (String codec : codecs) {
                Logger.i("settting priority for codec: " + codec);
                if (codec.equalsIgnoreCase("speex/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 133);

                } else if (codec.equalsIgnoreCase("speex/16000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 132);

                } else if (codec.equalsIgnoreCase("iLBC/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 131);

                } else if (codec.equalsIgnoreCase("G729/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 0);

                } else if (codec.contentEquals("GSM/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 130);

                } else if (codec.equalsIgnoreCase("G722/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 129);

                } else if (codec.equalsIgnoreCase("PCMA/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 128);

                } else if (codec.equalsIgnoreCase("PCMU/8000/1")) {
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 127);

                } else if (codec.equalsIgnoreCase("G7221/8000/1")) {
                    // Disabled by default
                    pjsua.codec_set_priority(
                            pjsua.pj_str_copy(codec),
                            (short) 0);

                } else {
                    // Disable all other codecs
                    pjsua.codec_set_priority(pjsua.pj_str_copy(codec),
                            (short) 0);

                }
            }
        }

    }

    /**
     * Needs a started stack and a non-null profile from the service; it sends a broadcast whether
     * or not the account was added.
     */
    public void registerAccount() {
        SipProfile account = service.getSipProfile(); // try to register to
                                                           // server
        Logger.i("trying to register on sip");

        pjsua_acc_config cfg = new pjsua_acc_config();
        pjsua.acc_config_default(cfg);

        String sipServer = "sip-stage.example";

        if (service instanceof SipService) {
            sipServer = ((SipService) service).getString(R.string.sip_server);
        }
        // Builds sip:username@server:port, for example sip:100@host:5060, and uses it as both the
        // account id and the registrar URI.
        String sipUrl = "sip:" + account.username + "@" + sipServer + ":"
                + service.getPrefsWrapper().getSipPort();

        cfg.setId(pjsua.pj_str_copy(sipUrl));
        cfg.setReg_uri(pjsua.pj_str_copy(sipUrl)); // server

        // Registration lasts 300 seconds, and failed registrations are retried every 60 seconds.
        cfg.setReg_timeout(60 * 5);
        cfg.setReg_retry_interval(60);

        cfg.setAllow_contact_rewrite(1);
        cfg.setContact_rewrite_method(2);
        cfg.setPublish_enabled(1);
        cfg.setKa_interval(service.getPrefsWrapper().getKeepAliveInterval());
        // Keep-alive payload is a double CRLF, sent at the interval from preferences.
        cfg.setKa_data(pjsua.pj_str_copy("\r\n\r\n"));

        cfg.setCred_count(1);
        pjsip_cred_info cred_info = cfg.getCred_info();
        // Realm "*" lets this one credential answer a challenge from any realm.
        cred_info.setRealm(pjsua.pj_str_copy("*"));
        cred_info.setScheme(pjsua.pj_str_copy("digest"));
        cred_info.setUsername(pjsua.pj_str_copy(account.username));
        // The password is stored as plain text taken from account.data.
        cred_info.setData_type(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD
                .swigValue());
        cred_info.setData(pjsua.pj_str_copy(account.data));

        int[] accountId = new int[1];
        int status = pjsua.acc_add(cfg, pjsuaConstants.PJ_TRUE, accountId);

        if (status == pjsuaConstants.PJ_SUCCESS) {
            Logger.i("Sip account registered: " + sipUrl);
            // The new account becomes the default, which later calls such as makeCall,
            // sendKeepAlivePackets, getRegistrationStatus and sipStop look up.
            pjsua.acc_set_default(accountId[0]);

            // A fresh state object replaces any earlier one, and it keeps the pjsua account id for
            // later refreshes.
            sipProfileState = new SipProfileState(service.getSipProfile());
            sipProfileState.setPjsuaId(accountId[0]);
            sipProfileState.setAddedStatus(status);

            pjsua.acc_set_online_status(accountId[0], pjsuaConstants.PJ_TRUE);

        } else {
            Logger.i("Sip registration failed " + status);
        }

        // Runs on success and on failure, so listeners are told the outcome either way.
        service.updateRegistrationsState();

        final Intent regStateChangedIntent = new Intent("com.zaldatia.service.REGISTRATION_CHANGED");
        service.sendBroadcast(regStateChangedIntent);
    }

    /**
     * Refreshes sipProfileState from the default pjsua account and does nothing until the stack is
     * created, and does not refresh it while registerAccount has not set sipProfileState.
     */
    public void updateProfileStateFromService(int acc_id) throws SipService.SameThreadException {
        if (!created) {
            return;
        }

        SipProfile profile = service.getSipProfile();
        if (profile != null && sipProfileState != null) {
            pjsua_acc_info pj_acc_info = new pjsua_acc_info();
            // Reads the default account, not the acc_id argument.
            int pjsua_acc_get_info_result = pjsua.acc_get_info(pjsua.acc_get_default(), pj_acc_info);
            if (pjsua_acc_get_info_result == pjsuaConstants.PJ_SUCCESS && pj_acc_info != null) {
                try {
                    // If converting the native status throws IllegalArgumentException, the code
                    // records 500 instead.
                    sipProfileState.setStatusCode(pj_acc_info.getStatus().swigValue());
                } catch (IllegalArgumentException e) {
                    sipProfileState.setStatusCode(500);
                }
                sipProfileState.setStatusText(pj_acc_info.getStatus_text().getPtr());
                sipProfileState.setExpires(pj_acc_info.getExpires());

                Logger.d("Profile state UP : " +
                        sipProfileState.getAddedStatus() +
                        " " + sipProfileState.getStatusCode() +
                        " " + sipProfileState.getPjsuaId());
            }
        }
        // Logs even when the guards above skipped the refresh; a null state prints as "null".
        Logger.d("Profile state UP : " + sipProfileState);

    }

    /**
     * Destroys the native stack and then stops and drops the receiver and media manager, so the
     * next sipStart creates new ones.
     */
    private void cleanPjsua() {
        Logger.d("Detroying...");
        pjsua.csipsimple_destroy();
        if (userAgentReceiver != null) {
            userAgentReceiver.stopService();
            userAgentReceiver = null;
        }
        if (mediaManager != null) {
            mediaManager.stopService();
            mediaManager = null;
        }
        created = false;
    }

    public UAStateReceiver getUAStateReceiver() {
        return userAgentReceiver;
    }

    public void setNoSnd() {
        pjsua.set_no_snd_dev();
    }

    public void setSnd() {
        // Selects device index 0 for both capture and playback.
        pjsua.set_snd_dev(0, 0);
    }

    public void confAdjustTxLevel(int level, float value) {
        // Both conference level methods do nothing until the stack is created and the receiver
        // exists.
        if (created && userAgentReceiver != null) {
            pjsua.conf_adjust_tx_level(level, value);
        }
    }

    public void confAdjustRxLevel(int level, float value) {
        if (created && userAgentReceiver != null) {
            pjsua.conf_adjust_rx_level(level, value);
        }
    }

    public SipProfile getSipProfile() {
        return service.getSipProfile();
    }

    public void stopDialtoneGenerator() {
        if (dialtoneGenerator != null) {

            dialtoneGenerator.stopDialtoneGenerator();
            dialtoneGenerator = null;
        }
    }

    /**
     * Returns -1 when the stack is not created, when there is no active call, when that call is
     * not yet confirmed or already ended, or when the key does not map. Otherwise it returns the
     * status of SIP INFO or RTP tone sending.
     */
    public int sendDtmf(int callId, int keyCode) {
        int status = -1;

        if (!created) {
            return status;
        }

            SipCallSession currentCall = getActiveCallInProgress();
            if (currentCall == null || currentCall.isAfterEnded()
                    || currentCall.isBeforeConfirmed()) {
                return status;
            }

        // Example: keyCode 10 maps to "3", and keyCode 18 maps to "#".
        String keyPressed = mappedKey(keyCode);

        if (!keyPressed.equals("-1")) {
            pj_str_t pjKeyPressed = pjsua.pj_str_copy(keyPressed);

            // SIP INFO takes precedence; RTP tones are sent only when INFO is off and forceDtmfRTP
            // is on, and with both off the status stays -1.
            if (service.getPrefsWrapper().useSipInfoDtmf()) {
                status = pjsua.send_dtmf_info(callId,
                        pjKeyPressed);
                Logger.d("Has been sent DTMF INFO : " + status);
            } else {
                if (service.getPrefsWrapper().forceDtmfRTP()) {
                    if (dialtoneGenerator == null) {
                        dialtoneGenerator = new PjStreamDialtoneGenerator();
                    }
                    status = dialtoneGenerator
                            .sendPjMediaDialTone(callId, keyPressed);
                    Logger.d("Has been sent DTMF analogic : " + status);
                }
            }
        }

        return status;
    }

    /**
     * Maps Android key codes: KEYCODE_0..KEYCODE_9 are 7..16, so 7 gives "0" and 16 gives "9". 17
     * is star and 18 is pound. Any other code gives "-1".
     */
    private String mappedKey(int tone) {
        // Sentinel for unmapped keys, which sendDtmf checks before sending anything.
        String keyPressed = "-1";

        if (7 <= tone && tone <= 16) { // numeric [0-9]
            keyPressed = String.valueOf(tone - 7);
        } else if (tone == 17) {// KEYCODE_STAR
            keyPressed = "*";
        } else if (tone == 18) { // KEYCODE_POUND
            keyPressed = "#";
        }
        return keyPressed;
    }

    /**
     * code is the SIP response code for the answer; -1 means the stack is not created, otherwise
     * the pjsua status is returned.
     */
    public int callAnswer(int callId, int code) {

        if (!created) {
            return -1;
        }

        int status = pjsua.call_answer(callId, code, null, null);
        return status;
    }

    public int callHangup(int callId, int code) {

        if (!created) {
            return -1;
        }

        int status = pjsua.call_hangup(callId, code, null, null);
        return status;
    }

    public int callReinvite(int callId, boolean unhold)
            throws SipService.SameThreadException {
        if (!created) {
            return -1;
        }

        // With unhold the re-INVITE carries the unhold flag; otherwise no flags are set.
        int status = pjsua.call_reinvite(callId,
                unhold ? pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue() : 0,
                null);

        return status;
    }

    public int callHold(int callId) {

        if (!created) {
            return -1;
        }

        int status = pjsua.call_set_hold(callId, null);

        return status;
    }

    /**
     * Returns null when the stack is down, so callers such as sipStop treat that as no call in
     * progress.
     */
    public SipCallSession getActiveCallInProgress() {
        SipCallSession callSession = null;
        if (created && userAgentReceiver != null) {
            callSession = userAgentReceiver.getActiveCallInProgress();
        }
        return callSession;
    }

    /**
     * callRateInfo must be non-null, because its bytes become the call's user data. Returns the
     * pjsua status, or -1 when the stack is down, the URI fails verification or no default domain
     * can be found.
     */
    public int makeCall(String callee, String terminationType,
            String callRateInfo) {
        if (!created) {
            return -1;
        }

        // Wraps the callee as <sip:callee@server:port> using the configured server and SIP port.
        String toCall = "<sip:" + callee + "@"
                + service.getString(R.string.sip_server) + ":"
                + service.getPrefsWrapper().getSipPort() + ">";
        Logger.d("routing sip call to :" + toCall);

        int status = -1;

        /* Build SIP address */
        String uri = toCall;

        // Fallback, used only when the address does not look like a SIP URI with an @. It takes
        // the host from the default account URI and uses it as the domain.
        if (!Pattern.matches("^.*(<)?sip(s)?:[^@]*@[^@]*(>)?", uri)) {

            /* Get URI for the default account */
            int accountId = pjsua.acc_get_default();
            Logger.d("default acc : " + accountId);

            /* Create suitable URI for the destination */

            pjsua_acc_info accInfo = new pjsua_acc_info();
            pjsua.acc_get_info(accountId, accInfo);
            String default_domain = accInfo.getAcc_uri().getPtr();

            if (default_domain == null) {
                Logger.e("No default domain can't gess a domain for what you are asking");
                return status;
            }
            Pattern p = Pattern.compile(".*<sip(s)?:[^@]*@([^@]*)>",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(default_domain);

            Logger.d("Try to find into " + default_domain);
            if (m.matches()) {
                default_domain = m.group(2);
            } else {
                Logger.e("Default domain can't be guessed from regUri of this account");
                return status;
            }

            Logger.d("default domain: " + default_domain);
            uri = "<sip:" + toCall + "@" + default_domain + ":"
                    + service.getPrefsWrapper().getSipPort() + ">";
        }

        Logger.d("will call " + uri);

        // verify_sip_url returns 0 for a valid URI; anything else skips dialing.
        if (pjsua.verify_sip_url(uri) == 0) {

            pj_str_t dest_uri = pjsua.pj_str_copy(uri);
            // Lets pjsua pick the account that best matches the destination, rather than forcing
            // the default account.
            int accoundId = pjsua.acc_find_for_outgoing(dest_uri);

            Logger.d("using account for outgoing call: " + accoundId);

            // The bytes use the platform default charset and are copied into a separate array,
            // which is given to both call_make_call and call_set_user_data.
            byte[] bytes = callRateInfo.getBytes();
            byte[] user_data = new byte[bytes.length];
            System.arraycopy(bytes, 0, user_data, 0, bytes.length);

            int[] lastCallId = new int[1];
            Logger.d("calling: " + uri);

            status = pjsua.call_make_call(accoundId, dest_uri, 0, user_data,
                    null, lastCallId, pjsua.pj_str_copy(terminationType));
            // lastCallId[0] is filled by call_make_call, so this must run after it.
            pjsua.call_set_user_data(lastCallId[0], user_data);

        } else {
            Logger.d("bad uri: " + uri);
            status = -1;
        }

        return status;
    }

    /**
     * Sends keep-alives on whichever account is the current default.
     */
    public void sendKeepAlivePackets() {
        int account_id = 0;
        account_id = pjsua.acc_get_default();
        pjsua.send_keep_alive(account_id);

    }

    /**
     * Returns false and leaves everything running while a SIP call is active; otherwise it
     * unregisters, deletes the default account and destroys the stack.
     */
    public boolean sipStop() throws SipService.SameThreadException {
        Logger.d(">> SIP STOP <<");

        if (getActiveCallInProgress() != null) {
            Logger.e("We have a call in progress... DO NOT STOP !!!");
            return false;
        }

        SipNotifications notificationManager = service.getNotificationManager();
        if (notificationManager != null) {
            notificationManager.notifyAccountRegistration(false);
            // The app's registered flag is cleared only when a notification manager exists.
            service.getZaldatia().setSipRegisterd(false);
        }

        int account_id = pjsua.acc_get_default();

        // Only ids above zero are taken offline, unregistered and deleted; an id of 0 or below
        // skips this block.
        if(account_id > 0) {
            pjsua.acc_set_online_status(account_id, pjsuaConstants.PJ_FALSE);
            pjsua.acc_set_registration(account_id, 0);
            pjsua.acc_del(pjsua.acc_get_default());
        }

        // Tears down the stack only when it was created; the log below runs after cleanPjsua has
        // already cleared mediaManager.
        if (created) {
            cleanPjsua();
        }

        Logger.i(">> Media m " + mediaManager);

        return true;
    }

    /*
     * pause/resume sip call
     */
    public void onGSMStateChanged(int gsmState, String incomingNumber)
            throws SipService.SameThreadException {
        // Any non-idle phone state stops the SIP ringtone.
        if (gsmState != TelephonyManager.CALL_STATE_IDLE && mediaManager != null) {
            // Obvious case where we cannot ring
            mediaManager.stopRing();
        }

        if (gsmState != TelephonyManager.CALL_STATE_IDLE
                && userAgentReceiver != null) {
            SipCallSession activeCall = userAgentReceiver.getActiveCallInProgress();
            if (activeCall == null) {
                // No sip call in progress, no problem
                return;
            }

            AudioManager audiom = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

            // Off-hook: holds the SIP call, remembers its id and drops the sound device. Ringing:
            // only silences the ringer, and the SIP call keeps running.
            if (gsmState != TelephonyManager.CALL_STATE_RINGING) {
                hasBeenHoldByGSM = activeCall.getCallId();
                callHold(hasBeenHoldByGSM);
                // Give no voice in this mode - background voice
                pjsua.set_no_snd_dev();

                audiom.setMode(AudioManager.MODE_IN_CALL);
            } else {
                // We are ringing and call in progress, ringing must be
                // disabled
                audiom.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }

        } else if (hasBeenHoldByGSM != null) {
            if (created) {
                pjsua.set_snd_dev(0, 0);
                callReinvite(hasBeenHoldByGSM, true);
                hasBeenHoldByGSM = null;
            }
        }
    }

    /**
     * Returns null, not an empty array, when the stack is down or there is no receiver.
     */
    public SipCallSession[] getCalls() {
        SipCallSession[] calls = null;
        if (created && userAgentReceiver != null) {
            calls = userAgentReceiver.getCalls();
        }
        return calls;
    }

    public boolean isCreated() {
        return created;
    }

    public SipProfileState getSipProfileState() {
        return sipProfileState;
    }

    /**
     * Both audio routing toggles do nothing unless the stack is created and a media manager
     * exists.
     */
    public void setMicrophoneMute(boolean on) throws SipService.SameThreadException {
        if (created && mediaManager != null) {
            mediaManager.setMicrophoneMute(on);
        }
    }

    public void setSpeakerphoneOn(boolean on) throws SipService.SameThreadException {
        if (created && mediaManager != null) {
            mediaManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Returns -1 when no media manager exists, for example after cleanPjsua.
     */
    public int setAudioInCall(int focus) {
        if (mediaManager != null) {
            return mediaManager.setAudioInCall(focus);
        } else {
            Logger.e("WARNING !!! WE HAVE NO MEDIA MANAGER AT THIS POINT");
            return -1;
        }
    }

    public void unsetAudioInCall() {
        if (mediaManager != null) {
            mediaManager.unsetAudioInCall();
        }
    }

    public void silenceRinger() {
        if (mediaManager != null) {
            mediaManager.stopRing();
        }
    }

    /**
     * Forwards stream and direction to the media manager and shows the system volume UI.
     */
    public void adjustStreamVolume(int stream, int direction, int flags) {
        if (mediaManager != null) {
            mediaManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Ordered from least to most ready; getRegistrationStatus returns one of these.
     */
    public static enum RegsitrationAndOnlineStatus {
        NOT_REGISTERED,
        REGISTERED_NOT_ONLINE,
        REGISTERED_ONLINE
    }

    /**
     * Starts from NOT_REGISTERED. A 200 OK account status raises it to REGISTERED_NOT_ONLINE, and
     * an online status of PJ_TRUE raises it to REGISTERED_ONLINE. Errors reading the info are
     * logged and leave the last value reached.
     */
    public RegsitrationAndOnlineStatus getRegistrationStatus() {
        RegsitrationAndOnlineStatus result = RegsitrationAndOnlineStatus.NOT_REGISTERED;
        pjsua_acc_info pjAccountInfo = new pjsua_acc_info();
        int success = pjsua.acc_get_info(pjsua.acc_get_default(), pjAccountInfo);
        if (success == pjsua.PJ_SUCCESS) {
            try {
                if (pjAccountInfo.getStatus() == pjsip_status_code.PJSIP_SC_OK) {
                    result = RegsitrationAndOnlineStatus.REGISTERED_NOT_ONLINE;
                    if (pjAccountInfo.getOnline_status() == pjsua.PJ_TRUE) {
                        result = RegsitrationAndOnlineStatus.REGISTERED_ONLINE;
                    }
                }
            } catch(Exception e) {
                Logger.e(e.getMessage(), e);
            }
        }
        return result;
    }

}
