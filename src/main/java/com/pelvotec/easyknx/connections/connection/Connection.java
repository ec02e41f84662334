/*
 * Runs one process-wide connection to a KNX gateway over UDP using a state machine: public state
 * calls are passed to the current ConnectionState object, and the states swap themselves in
 * through setCurrentState. The UDPSocket reports open, close, send and receive results back
 * through the ISocket callbacks, and each received packet goes to the current state. Four timer
 * runnables share one Handler; they either report timeouts to the state or restart connecting. The
 * states share the endpoints, sequence number, channel, repeat count and a queue of controls
 * waiting for a status request through the getters and setters here. Forced-feedback delays, keyed
 * by control id, mark a control and ask for its status unless an update for it arrives first.
 */
package com.pelvotec.easyknx.connections.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvotec.easyknx.connections.config.Constants;
import com.pelvotec.easyknx.connections.interfaces.ConnectionListener;
import com.pelvotec.easyknx.connections.interfaces.ConnectionState;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.connections.state.ConnectedState;
import com.pelvotec.easyknx.connections.state.DisconnectedState;
import com.pelvotec.easyknx.connections.support.ISocket;
import com.pelvotec.easyknx.connections.support.UDPSocket;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.KNXControl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * I class controls the connection process with a KNX server
 */
public class Connection implements ConnectionState, ISocket {

    private static final String TAG = "Connection";

    /**
     * Created eagerly when the class loads, so the Handler and the socket looper are bound to the
     * thread that first touches the class.
     */
    private static final Connection instance = new Connection();

    /**
     * Maximum sequence number of sending KNXnet/IP frames
     */
    private static final int MAX_SEQUENCE = 255;
    /**
     * Initial sequence number of sending KNXnet/IP frames
     */
    private final int INIT_SEQUENCE = 0;
    /**
     * Listener notified of connection events
     */
    private ConnectionListener connectionListener;
    /**
     * This is the UDP support
     */
    private final UDPSocket udpSocket;
    /**
     * Host of the gateway the data is sent to
     */
    private String gatewayHostEndpoint;
    /**
     * Gateway PORT
     */
    private int gatewayPortEndpoint;
    /**
     * Local host of the opened socket
     */
    private String localHostEndpoint;
    /**
     * Local port of the opened socket
     */
    private int localPortEndpoint;
    /**
     * The IP of the gateway received in a UDP packet
     */
    private String hostFromUDPPacket;
    /**
     * The PORT of the gateway received in a UDP packet
     */
    private int portFromUDPPacket;
    /**
     * Sequence for package sending
     */
    private int sequence = INIT_SEQUENCE;
    /**
     * Number of connection repeating
     */
    private int repeat = 0;
    /**
     * Communication channel between client and gateway
     */
    private String channel = "";
    /**
     * Current State of the UDP connection
     */
    private ConnectionState state = new DisconnectedState();
    /**
     * Auto Connect State
     */
    private boolean autoConnect = true;
    /**
     * Foreground state
     */
    private boolean foreground = true;
    /**
     * Handler for connection timers
     */
    private final Handler handler = new Handler();
    /**
     * It is a task to handle timer
     */
    private final ResponseTimerTask responseTimerTask;
    /**
     * It is a task to handle timer
     */
    private final AliveTimerTask aliveTimerTask;
    /**
     * It is a task to handle timer
     */
    private final NoChannelsTimerTask noChannelsTimerTask;
    /**
     * It is a task to handle timer
     */
    private final ShowErrorMessageTimerTask showErrorMessageTimerTask;
    /**
     * Is the response timer active?
     */
    private boolean responseTimerValid;
    /**
     * Is the ERROR  timer active?
     */
    private boolean showErrorMessageTimerValid;
    /**
     * For open UDP socket logic
     */
    private ICompletionResult openUDPCompletion;
    /**
     * For close UDP socket logic
     */
    private ICompletion closeUDPCompletion;
    /**
     * List of request controls
     */
    private final ArrayList<KNXControl> controls;
    /**
     * Date of the last connection with a KNX Gateway
     */
    private Date dateLastConnection;
    /**
     * Whether KNXnet/IP packets are sent in NAT mode, default false
     */
    private boolean KNXNetIPPackagesInNATMode =  false;

    /** For Forced Feedback */
    private final Handler forcedFeedbackRunnableHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids of the forced-feedback runnables still pending; each string instance is also the token
     * the runnable was posted with, and the list may contain the same id more than once.
     */
    private final LinkedList<String> forcedFeedbackRunnableID = new LinkedList<>();

    /**
     * Private so that getInstance is the only way to get a connection; the timer runnables are
     * built once and reused, so start and destroy always post and remove the same objects.
     */
    private Connection() {
        responseTimerTask = new ResponseTimerTask();
        aliveTimerTask = new AliveTimerTask();
        noChannelsTimerTask = new NoChannelsTimerTask();
        showErrorMessageTimerTask = new ShowErrorMessageTimerTask();
        responseTimerValid = false;
        showErrorMessageTimerValid = false;
        controls = new ArrayList<>();

        Logger.getInstance().regularPrint(false,TAG, "Connection");
        // The socket gets this object as its callback target, so results arrive in openResult,
        // closeResult, sendResult and receivePacket.
        udpSocket = new UDPSocket(this, Looper.myLooper());
    }

    /**
     * @return the single instance of the connection
     */
    public static Connection getInstance() {
        return instance;
    }

    /*******************
     *
     *      STATE MACHINE
     *
     * *****************/

    @Override
    public void stateStartTask()
    {
        Logger.getInstance().regularPrint(false,TAG, "stateStartTask");
        // The state methods all pass the call straight to whichever state object is current, so
        // the same call behaves differently in each state.
        state.stateStartTask();
    }

    @Override
    public void stateProcessPacket(String packet)
    {
        Logger.getInstance().regularPrint(false,TAG, "stateProcessPacket");
        state.stateProcessPacket(packet);
    }

    @Override
    public void stateSendData(KnxData knxDataToSend, boolean isStatus)
    {
        Logger.getInstance().regularPrint(false,TAG, "stateSendData");
        state.stateSendData(knxDataToSend, isStatus);
    }

    @Override
    public void stateConnect() {
        Logger.getInstance().regularPrint(false,TAG, "stateConnect");
        state.stateConnect();
    }

    @Override
    public void stateDisconnect() {
        Logger.getInstance().regularPrint(false,TAG, "stateDisconnect");
        state.stateDisconnect();
    }

    /*******************
     *
     *      TIMERS
     *
     * *****************/

    /**
     * If you reach a timeout from here, I notify the state machine communicating that "X" seconds have transpired since the last communication
     */
    private class ResponseTimerTask implements Runnable {
        @Override
        public void run()
        {
            // Runs on the handler's looper when the delay set in startResponseTimer ends.
            stateTimeOutResponseTimer();
        }
    }

    /**
     * The delay is in seconds, and multiplying by 1000L turns it into milliseconds as a long, so
     * large values cannot overflow int; postDelayed does not replace an earlier post, so starting
     * twice queues two timeouts, and destroyResponseTimer removes both.
     */
    public void startResponseTimer(int seconds){
        Logger.getInstance().logToFile(TAG, "startResponseTimer",
                "Seconds:", String.valueOf(seconds));

        handler.postDelayed(responseTimerTask, seconds * 1000L);
        responseTimerValid = true;
    }

    /**
     * Returns true when no response timer is pending, either because it was never started or
     * because it was destroyed or already fired.
     */
    public boolean isResponseTimerFinished() {
        Logger.getInstance().logToFile(TAG, "isResponseTimerValid");
        return !responseTimerValid;
    }

    @Override
    public void stateTimeOutResponseTimer()
    {
        Logger.getInstance().regularPrint(false,TAG, "stateTimeOutResponseTimer");
        // Clearing the timer before the state reacts lets the state start a new response timer
        // that stays valid afterwards.
        destroyResponseTimer();
        state.stateTimeOutResponseTimer();
    }

    public void destroyResponseTimer()
    {
        Logger.getInstance().logToFile(TAG, "destroyResponseTimer");
        handler.removeCallbacks(responseTimerTask);
        responseTimerValid = false;
    }

    /**
     * If you reach a timeout from here, I notify the state machine communicating that "X" seconds have transpired since the last communication
     */
    private class AliveTimerTask implements Runnable {
        @Override
        public void run()
        {
            stateTimeOutAliveTimer();
        }
    }

    public void startAliveTimer()
    {
        Logger.getInstance().logToFile(TAG, "startAliveTimer",
                "Seconds:", String.valueOf(Constants.ALIVE_TIME));

        // The alive timer has no validity flag, unlike the response timer; it always waits
        // Constants.ALIVE_TIME seconds, which is 60 seconds, or 60000 ms.
        handler.postDelayed(aliveTimerTask, Constants.ALIVE_TIME * 1000L);
    }

    @Override
    public void stateTimeOutAliveTimer()
    {
        Logger.getInstance().regularPrint(false,TAG, "stateTimeOutAliveTimer");
        destroyAliveTimer();
        state.stateTimeOutAliveTimer();
    }

    public void destroyAliveTimer()
    {
        Logger.getInstance().logToFile(TAG, "destroyAliveTimer");
        handler.removeCallbacks(aliveTimerTask);
    }

    /**
     * This handles the time to which the user must scan for the gateway
     */
    private class NoChannelsTimerTask implements Runnable {
        @Override
        public void run()
        {
            timeOutNoChannelsTimer();
        }
    }

    public void startNoChannelsTimer()
    {
        Logger.getInstance().logToFile(TAG, "startNoChannelsTimer",
                "Seconds:", String.valueOf(getScanningTime()));

        // The delay comes from the connection timeout set in the UI, for example a value of 10
        // waits 10000 ms.
        handler.postDelayed(noChannelsTimerTask, (long) getScanningTime() * 1000);
    }

    private void timeOutNoChannelsTimer()
    {
        Logger.getInstance().logToFile(TAG,"timeOutNoChannelsTimer");
        destroyNoChannelsTimer();
        // Scanning ran out of time: the machine goes back to the disconnected state and calls
        // stateConnect, so a new connection attempt starts from the beginning.
        setCurrentState(new DisconnectedState());
        stateConnect();
    }

    public void destroyNoChannelsTimer()
    {
        Logger.getInstance().logToFile(TAG,"destroyNoChannelsTimer");
        handler.removeCallbacks(noChannelsTimerTask);
    }

    /**
     * This handles the time to show an error message to the user
     */
    private class ShowErrorMessageTimerTask implements Runnable {
        @Override
        public void run()
        {
            timeOutShowErrorMessageTimer();
        }
    }

    public void startShowErrorMessageTimer() {
        Logger.getInstance().logToFile(TAG,"startShowErrorMessageTimer",
                "Seconds:", String.valueOf(Constants.THIRTY_SECONDS));

        // Waits 30 seconds, then notifyError reports the error unless destroyShowErrorMessageTimer
        // is called first.
        handler.postDelayed(showErrorMessageTimerTask, Constants.THIRTY_SECONDS * 1000L);
        showErrorMessageTimerValid = true;
    }

    public boolean isShowErrorMessageTimerValid() {
        Logger.getInstance().logToFile(TAG, "isShowErrorMessageTimerValid",
                String.valueOf(showErrorMessageTimerValid));
        return showErrorMessageTimerValid;
    }

    private void timeOutShowErrorMessageTimer(){
        Logger.getInstance().logToFile(TAG, "timeOutShowErrorMessageTimer");
        destroyShowErrorMessageTimer();
        notifyError();
    }

    public void destroyShowErrorMessageTimer()
    {
        Logger.getInstance().logToFile(TAG, "destroyShowErrorMessageTimer");
        handler.removeCallbacks(showErrorMessageTimerTask);
        showErrorMessageTimerValid = false;
    }

    /*******************
     *
     *      SOCKET CALLBACKS
     *
     * *****************/

    @Override
    public void openResult(boolean success, String localHost, int port)
    {
        // The local endpoint is stored only on success; after a failure the earlier values stay as
        // they were.
        if(success) {
            Logger.getInstance().logToFile(TAG, "open Success \ud83d\udc4d");
            setLocalHostEndpoint(localHost);
            setLocalPortEndpoint(port);
        }else{
            Logger.getInstance().logToFile(TAG, "open Failure \u26d4");
        }
        // The completion is called once and then cleared, so a later open result does not run a
        // stale callback.
        if (this.openUDPCompletion != null) {
            this.openUDPCompletion.completion(success);
            this.openUDPCompletion = null;
        }
    }

    @Override
    public void closeResult()
    {
        Logger.getInstance().logToFile(TAG, "close Success \ud83d\udc4d");
        // The close completion is also used only once, even if closeResult is reported again.
        if (this.closeUDPCompletion != null) {
            this.closeUDPCompletion.completion();
            this.closeUDPCompletion = null;
        }
    }

    @Override
    public void sendResult(boolean result) {
        if(result) Logger.getInstance().logToFile(TAG, "send Success \ud83d\udc4d");
    }

    @Override
    public void receivePacket(String data, String host, int port)
    {
        Logger.getInstance().logToFile(TAG, "receive Success \ud83d\udc4d");

        // The sender's address is stored before the state sees the packet, so state code can read
        // it through getHostFromUDPPacket and getPortFromUDPPacket.
        setHostFromUDPPacket(host);
        setPortFromUDPPacket(port);

        Logger.getInstance().logToFile(TAG, "receive Data:", data);

        stateProcessPacket(data);
    }

    public void openSocket(ICompletionResult completion)
    {
        Logger.getInstance().logToFile(TAG,"openSocket");
        // Only one open can wait for a result at a time; a second openSocket before the result
        // arrives replaces the first completion.
        this.openUDPCompletion = completion;
        udpSocket.open(gatewayHostEndpoint, gatewayPortEndpoint);
    }

    public void closeSocket(ICompletion completion)
    {
        Logger.getInstance().logToFile(TAG,"closeSocket");
        this.closeUDPCompletion = completion;
        udpSocket.close();
    }

    /**
     * The frame is sent to the socket before it is logged; with withBacktrace set, sendLog also
     * logs both the local and the gateway endpoints.
     */
    public void sendData(String dataToSend, boolean withBacktrace) {
        udpSocket.send(dataToSend);
        Logger.getInstance().logToFile(TAG,"sendData",
                "Data:", dataToSend);

        if (withBacktrace) {
            sendLog();
        }
    }

    private void sendLog() {
        Logger.getInstance().logToFile(TAG, "sendData",
                "From:", localHostEndpoint,
                "Port:",String.valueOf(localPortEndpoint));

        Logger.getInstance().logToFile(TAG, "sendData",
                "To:", gatewayHostEndpoint,
                "Port:", String.valueOf(gatewayPortEndpoint));
    }

    /*******************
     *
     *      GETTERS & SETTERS
     *
     * *****************/

    public void setGatewayHostEndpoint(String gatewayHostEndpoint)
    {
        Logger.getInstance().logToFile(TAG,"setGatewayHostEndpoint " + gatewayHostEndpoint);
        this.gatewayHostEndpoint = gatewayHostEndpoint;
    }

    public void setGatewayPortEndpoint(int gatewayPortEndpoint)
    {
        Logger.getInstance().logToFile(TAG,"setGatewayPortEndpoint " + gatewayPortEndpoint);
        this.gatewayPortEndpoint = gatewayPortEndpoint;
    }

    private void setLocalHostEndpoint(String localHostEndpoint)
    {
        Logger.getInstance().logToFile(TAG,"setLocalHostEndpoint",
                localHostEndpoint);
        this.localHostEndpoint = localHostEndpoint;
    }

    public String getLocalHostEndpoint()
    {
        Logger.getInstance().logToFile(TAG,"getLocalHostEndpoint",
                localHostEndpoint);
        return this.localHostEndpoint;
    }

    private void setLocalPortEndpoint(int localPortEndpoint)
    {
        Logger.getInstance().logToFile(TAG,"setLocalPortEndpoint",
                String.valueOf(localPortEndpoint));
        this.localPortEndpoint = localPortEndpoint;
    }

    public int getLocalPortEndpoint()
    {
        Logger.getInstance().logToFile(TAG,"getLocalPortEndpoint " + localPortEndpoint);
        return this.localPortEndpoint;
    }

    public void setHostFromUDPPacket(String hostFromUDPPacket)
    {
        Logger.getInstance().logToFile(TAG,"setHostFromUDPPacket",
                hostFromUDPPacket);
        this.hostFromUDPPacket = hostFromUDPPacket;
    }

    public String getHostFromUDPPacket()
    {
        Logger.getInstance().logToFile(TAG,"getHostFromUDPPacket",
                hostFromUDPPacket);
        return this.hostFromUDPPacket;
    }

    public void setPortFromUDPPacket(int portFromUDPPacket)
    {
        Logger.getInstance().logToFile(TAG,"setPortFromUDPPacket",
                String.valueOf(portFromUDPPacket));
        this.portFromUDPPacket = portFromUDPPacket;
    }

    public int getPortFromUDPPacket() {
        Logger.getInstance().logToFile(TAG, "getPortFromUDPPacket" + portFromUDPPacket);
        return this.portFromUDPPacket;
    }

    public void autoConnectSet(boolean isAutoConnect)
    {
        Logger.getInstance().logToFile(TAG,"autoConnectSet",
                String.valueOf(isAutoConnect));

        this.autoConnect = isAutoConnect;
    }

    public boolean autoConnectionIsActivated()
    {
        Logger.getInstance().logToFile(TAG,"autoConnectionIsActivated",
                String.valueOf(autoConnect));

        return this.autoConnect;
    }

    public void foregroundSet(Boolean isForeground) {
        Logger.getInstance().logToFile(TAG,"foregroundSet",
                String.valueOf(isForeground));

        this.foreground = isForeground;
    }

    public boolean foregroundIsActive()
    {
        Logger.getInstance().logToFile(TAG,"foregroundIsActive",
                String.valueOf(foreground));

        return this.foreground;
    }

    public void setChannel(String channel)
    {
        Logger.getInstance().logToFile(TAG,"setChannel", channel);
        this.channel = channel;
    }

    public String getChannel()
    {
        Logger.getInstance().logToFile(TAG,"getChannel", channel);
        return this.channel;
    }

    /**
     * An empty string means no channel has been assigned.
     */
    public void resetChannel() {
        Logger.getInstance().logToFile(TAG,"resetChannel");
        this.channel = "";
    }

    public void setRepeats(int repeats)
    {
        Logger.getInstance().logToFile(TAG,"setRepeats",
                String.valueOf(repeats));
        this.repeat = repeats;
    }

    public void decrementRepeats()
    {
        Logger.getInstance().logToFile(TAG,"decrementRepeats");
        // Nothing here limits the count, so callers decide what a value of zero or below means.
        this.repeat -= 1;
    }

    public int getRepeats()
    {
        Logger.getInstance().logToFile(TAG,"getRepeats",
                String.valueOf(repeat));
        return this.repeat;
    }

    public void addSequence()
    {
        Logger.getInstance().logToFile(TAG,"addSequence");
        // The sequence counter wraps within 0 to 255: 254 becomes 255, then 255 goes back to 0.
        if (this.sequence < MAX_SEQUENCE) {
            this.sequence += 1;
        } else {
            this.sequence = INIT_SEQUENCE;
        }
    }

    public int getSequence()
    {
        Logger.getInstance().logToFile(TAG,"getSequence",
                String.valueOf(sequence));
        return this.sequence;
    }

    public void resetSequence()
    {
        Logger.getInstance().logToFile(TAG,"resetSequence");
        this.sequence = INIT_SEQUENCE;
    }

    public void setDateLastConnection()
    {
        Logger.getInstance().logToFile(TAG,"setDateLastConnection");
        dateLastConnection = Calendar.getInstance().getTime();
    }

    public Date getDateLastConnection()
    {
        Logger.getInstance().logToFile(TAG,"getDateLastConnection");
        return dateLastConnection;
    }
    public void resetDateLastConnection()
    {
        Logger.getInstance().logToFile(TAG,"resetDateLastConnection");
        this.dateLastConnection = null;
    }

    /**
     * Works as a queue with no duplicate ids: a control whose id is already waiting is not added
     * again.
     */
    public void setRequestControlStatus(KNXControl control)
    {
        Logger.getInstance().logToFile(TAG,"setRequestControlStatus");
        if(!containsControl(control)){
            controls.add(control);
        }
    }

    public KNXControl getRequestControlStatus()
    {
        Logger.getInstance().logToFile(TAG,"getRequestControlStatus");
        // Returns null when the queue is empty; otherwise it removes and returns the oldest
        // control, first in, first out.
        if(controls.isEmpty())return null;
        return controls.remove(0);
    }

    public void resetRequestControlStatus()
    {
        Logger.getInstance().logToFile(TAG,"resetRequestControlStatus");
        controls.clear();
    }

    public void requestControlsStatus() {
        Logger.getInstance().logToFile(TAG,"requestControlsStatus");
        // Status requests can only be sent from the connected state; in any other state the call
        // does nothing and the queue is left as it is.
        if(state instanceof ConnectedState){
            ((ConnectedState) state).sendStatusRequest();
        }
    }

    /**
     * The scanning time, multicast host and unicast host are read fresh from UISupport on every
     * call, so a change in the UI applies to the next use.
     */
    public int getScanningTime()
    {
        int scanningTime = UISupport.getInstance().getConnectionTimeout();
        Logger.getInstance().logToFile(TAG,"getScanningTime",
                String.valueOf(scanningTime));
        return scanningTime;
    }

    public String getGatewayMulticastHost()
    {
        String multicast = UISupport.getInstance().getMulticastIP();
        Logger.getInstance().logToFile(TAG,"getGatewayMulticastHost", multicast);
        return multicast;
    }

    public String getGatewayUnicastHost()
    {
        String unicast = UISupport.getInstance().getUnicastIp();
        Logger.getInstance().logToFile(TAG,"getGatewayUnicastHost", unicast);
        return unicast;
    }

    public void setCurrentState(ConnectionState s)
    {
        // The new state's name is logged before it replaces the current one.
        Logger.getInstance().logToFile(TAG,"setCurrentState", s.stateCurrentName());
        this.state = s;
    }

    /**
     * Returns the name of the current state, not the name of this class, which stateCurrentName
     * gives.
     */
    public String getCurrentState()
    {
        Logger.getInstance().logToFile(TAG,"getCurrentState",
                state.stateCurrentName());
        return state.stateCurrentName();
    }

    public String getCurrentStateSymbol()
    {
        return state.logSymbol();
    }

    /**
     * The log text is only written to the log; the listener is told that the status changed but is
     * not given the text.
     */
    public void notifyStateChange(String log) {
        Logger.getInstance().logToFile(TAG,"notifyStateChange", log);
        if (connectionListener != null) {
            connectionListener.notificationsStatusChanged();
        }
    }

    public void notifyError() {
        Logger.getInstance().logToFile(TAG,"notifyError");
        // If no listener is bound, the error is only logged.
        if (connectionListener != null) {
            connectionListener.notificationsConnectionErrorOccurred();
        }
    }

    public void setKNXNetIPPackagesInNATMode(boolean set) {
        Logger.getInstance().logToFile(TAG,"setKNXNetIPPackagesInNATMode",
                String.valueOf(set));
        this.KNXNetIPPackagesInNATMode = set;
    }

    public boolean isKNXNetIPPackagesInNATMode()
    {
        Logger.getInstance().logToFile(TAG,"isKNXNetIPPackagesInNATMode",
                String.valueOf(KNXNetIPPackagesInNATMode));

        return this.KNXNetIPPackagesInNATMode;
    }

    /*******************
     *
     *      PRIVATE
     *
     * *****************/

    private boolean containsControl(KNXControl controlToAdd)
    {
        Logger.getInstance().logToFile(TAG,"containsControl");

        // Controls are matched by the value of getId, not by object identity, so two objects for
        // the same control count as one.
        for (KNXControl control : controls) {
            if(control.getId().equals(controlToAdd.getId())){
                return true;
            }
        }

        return false;
    }

    /*******************
     *
     *      LOGGING
     *
     * *****************/

    @Override
    public String logSymbol()
    {
        // This symbol and the name below identify the Connection object itself in logs;
        // getCurrentStateSymbol and getCurrentState describe the active state.
        return "\ud83d\udfe3";
    }

    @Override
    public String stateCurrentName()
    {
        return "CONNECTION";
    }


    /*******************
     *
     *      INTERACTION WITH KnxManager
     *
     * *****************/

    public void listenerBind(ConnectionListener connectionListener) {
        Logger.getInstance().logToFile(TAG,"listenerBind");
        this.connectionListener = connectionListener;
    }

    /**
     * Does nothing until a listener is bound; after that it writes the received value to every
     * item in the database linked to the group address.
     */
    public void updateAllKNXItemsLinkedToReceivedGroupAddress (int controlType, long value, String stringValue, int groupAddress) {
        Logger.getInstance().logToFile(TAG,"updateKNXData");

        if(connectionListener != null){

            // The database update returns the ids of the controls it changed, and any of them with
            // a pending forced-feedback check no longer need it.
            List<String> updatedControlIds =  DataBaseHelper.getInstance().updateKnxData(controlType, value, stringValue, groupAddress);
            // Updated controls no longer need their pending forced feedback
            if(!forcedFeedbackRunnableID.isEmpty()){
                for(String s: updatedControlIds){
                    if(forcedFeedbackRunnableID.contains(s)){
                        // The contains check makes sure indexOf inside
                        // removeForcedFeedbackRunnable finds the id.
                        removeForcedFeedbackRunnable(s);
                    }
                }
            }
            // The visible list is refreshed once, after all the database changes and cancellations
            // are done.
            connectionListener.visualRefreshKNXItemsCurrentTableView();
        }
    }

    /**
     * Schedules a check for one control id after the given number of seconds, using uptime so that
     * changes to the wall clock do not move it.
     */
    public void addForcedFeedbackRunnable(String id, final int seconds) {
        Logger.getInstance().logToFile(TAG,"addForcedFeedbackRunnable");
        // When the check runs, it loads the control again and compares its last-update date with
        // the last connection date.
        forcedFeedbackRunnableHandler.postAtTime(() -> {

            KNXControl knxControl = DataBaseHelper.getInstance().getKnxControlById(id);
            Date connectionDate = getDateLastConnection();
            // A control deleted before its delay ran is no longer found, and nothing is asked for it.
            Date controlDate = knxControl != null ? knxControl.getDateLastControlUpdate() : null;

            // If last control update was started in the same time we have done the UDP connection
            if(connectionDate != null && controlDate != null && controlDate.equals(connectionDate)) {

                // The dates are equal only when the control's last update is stamped with the time
                // the connection was made; in that case the item is shown in red and its status is
                // queued and requested.
                DataBaseHelper.getInstance().setKNXItemInRedMode(knxControl);
                setRequestControlStatus(knxControl);
                requestControlsStatus();

                if (connectionListener != null) {
                    connectionListener.visualRefreshKNXItemsCurrentTableView();
                }
            }

            // The id is removed whether or not the check acted, so the list holds only checks that
            // are still pending.
            forcedFeedbackRunnableID.remove(id);

        }, id, SystemClock.uptimeMillis() + (seconds * 1000L));

        // The same string instance is stored here and used as the post token, so it can be used
        // later to cancel this post.
        forcedFeedbackRunnableID.add(id);
    }

    private void removeForcedFeedbackRunnable(String id) {
        Logger.getInstance().logToFile(TAG,"removeForcedFeedbackRunnable");
        int index = forcedFeedbackRunnableID.indexOf(id);
        // Passes the stored instance rather than the argument, so the token is the same object
        // that was posted with postAtTime.
        forcedFeedbackRunnableHandler.removeCallbacksAndMessages(forcedFeedbackRunnableID.get(index));
        forcedFeedbackRunnableID.remove(id);
    }

    /**
     * Cancels each pending token and then empties the list; cancelling by token also removes other
     * posts made with the same id.
     */
    public void removeAllForcedFeedbackRunnable() {
        Logger.getInstance().logToFile(TAG,"removeAllForcedFeedbackRunnable");
        for (int i = 0; i < forcedFeedbackRunnableID.size(); i++) {
            forcedFeedbackRunnableHandler.removeCallbacksAndMessages(forcedFeedbackRunnableID.get(i));
        }
        forcedFeedbackRunnableID.clear();
    }

}
