/*
 * Models one monitored alarm: fixed settings from the constructor, gas reading fields that feed a
 * details text, and a status driven by updateCondition. Callers report the current condition
 * through updateCondition, which moves status from 0 to 1 or 2, holds it while the condition stays
 * true, and drops it to 0 when the condition clears. setStatus and setStatusConfirmed handle later
 * steps. Each status change resets the confirmation flag, so confirmation must be set after the
 * status it confirms.
 */
package app.monitor;

import app.util.DateUtils;
import app.util.StringUtils;

public class Alarm {

    private int id;
    private String name;
    private String description;
    private String preAlarmDelayParameter;
    private String notifyDelayParameter;
    private boolean remoteNotification;
    private int priority;
	private boolean autoStop;
	private boolean silent;
	private int elapseCondition;
	private int level;
    
	private boolean condition;
	private long startCondition;
	/**
	 * Status values handled here: 0 is inactive, 1 and 2 are set by updateCondition, 2 and 3 count
	 * as triggered, and 4 is kept while the condition stays true.
	 */
	private int status;
	private boolean statusConfirmed;
	
	private boolean phoneNotificationExcluded;
	
// details & gas alarm parameter
	private String details;
    private String gasName;
	private String gasValue;
	private String gasUnits;
	private long gasTimestamp;

	
    /**
     * Starts with status 0, condition false and elapseCondition 0, so until setElapseCondition is
     * called the first true report advances the status at once.
     */
    public Alarm(int id, String name, String description,
            String preAlarmDelayParameter, String notifyDelayParameter,
            boolean remoteNotification, int priority, boolean autoStop,
            boolean silent, int level) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.preAlarmDelayParameter = preAlarmDelayParameter;
        this.notifyDelayParameter = notifyDelayParameter;
        this.remoteNotification = remoteNotification;
        this.priority = priority;
        this.autoStop = autoStop;
        this.silent = silent;

        this.status = 0;
        this.condition = false;
        this.elapseCondition = 0;
        this.level = level;
    }

	public void setGasName(String gasName) {
		this.gasName = gasName;
	}
    
    public void setGasTimestamp(long gasTimestamp) {
		this.gasTimestamp = gasTimestamp;
	}

	public void setGasUnits(String gasUnits) {
		this.gasUnits = gasUnits;
	}
	
	public void setGasValue(String gasValue) {
		this.gasValue = gasValue;
	}
	
	public void setPhoneNotificationExcluded(
			boolean phoneNotificationExcluded) {
		this.phoneNotificationExcluded = phoneNotificationExcluded;
	}
	
    public void setRemoteNotification(boolean remoteNotification) {
		this.remoteNotification = remoteNotification;
	}
    
    public void setStartCondition(long startCondition) {
		this.startCondition = startCondition;
	}
    
	/**
	 * Any status change clears statusConfirmed, so call setStatusConfirmed(true) after setStatus,
	 * not before.
	 */
	public void setStatus(int status) {
		this.status = status;
		this.statusConfirmed = false;
	}
    
    public void setStatusConfirmed(boolean statusConfirmed) {
		this.statusConfirmed = statusConfirmed;
	}
    
    /**
     * Maps the alarm name to a short code by exact, case-sensitive match. Any other name gives
     * UNK, and a null name throws NullPointerException from the String switch.
     */
    public String getTypeCode()
    {
    	String typeCode = "UNK";
    	switch(this.name) {
	        case "SOS" :
	        	typeCode = "SOS";
	        	break;
	        case "panicButton":
	        	typeCode = "PB";
	        	break;
	        case "posture":
	        	typeCode = "MD";
	        	break;
	        case "motion":
	        	typeCode = "MM";
	        	break;
	        case "fall":
	        	typeCode = "FALL";
	        	break;
	        case "vehicleImpact":
	        	typeCode = "VIMP";
	        	break;
	        case "impact":
	        	typeCode = "IMP";
	        	break;
	        case "gas":
	        	typeCode = "GAS";
	        	break;
	        case "heartRate":
	        	typeCode = "HR";
	        	break;
	        case "battery":
	        	typeCode = "LB";
	        	break;
	        case "extBattery":
	        	typeCode = "LEB";
	        	break;
	        case "noGSM":
	        	typeCode = "NOGSM";
	        	break;
	        case "noGPS":
	        	typeCode = "NOGPS";
	        	break;
        }	
        return typeCode;
    }
    
	public String getDescription() {
		return description;
	}
	
	/**
	 * When details is blank and a gas name is present, builds the text from the gas fields
	 * instead. For example, name CO, value 35, units ppm and timestamp 0 give CO 35 ppm, and a
	 * non-zero timestamp adds the time formatted by DateUtils in brackets. Otherwise details is
	 * returned as set.
	 */
	public String getDetails() {
		if (StringUtils.isBlank(this.details) && !StringUtils.isBlank(getGasName())) {
			return getGasName()+" "+getGasValue()+" "+getGasUnits()+(getGasTimestamp()!=0?" ("+DateUtils.formatDateTime(getGasTimestamp(), null)+")":"");
		}
		return details;
	}
	
	public String getGasName() {
		return gasName;
	}
	
	public long getGasTimestamp() {
		return this.gasTimestamp;
	}
	
	public String getGasUnits() {
		return gasUnits;
	}
	
	public String getGasValue() {
		return gasValue;
	}
		
    public int getId() {
        return id;
    }
    
    public int getLevel() {
		return level;
	}
    
    public String getName() {
        return name;
    }

    public String getNotifyDelayParameter() {
        return notifyDelayParameter;
    }
    
    public String getPreAlarmDelayParameter() {
        return preAlarmDelayParameter;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public long getStartCondition() {
		return this.startCondition;
	}
    
    public int getStatus() {
  		return this.status;
  	}
    
    /**
     * Only statuses 2 and 3 count as triggered; 1 and 4 are active but not triggered.
     */
    public boolean isTriggered() {
    	if (getStatus() == 2 || getStatus() == 3)
    		return true;
    	else 
    		return false;
    }
    
    /**
     * An alarm in progress: pre-alarm, triggered or held, i.e. any status but 0.
     */
    public boolean isActive() {
    	return getStatus() != 0;
    }
    
    public boolean isAutoStop() {
		return autoStop;
	}
    
    public boolean isCondition() {
		return this.condition;
	}
   
    public boolean isPhoneNotificationExcluded() {
		return phoneNotificationExcluded;
	}
    
    public boolean isRemoteNotification() {
        return remoteNotification;
    }
    
    public boolean isSilent() {
		return silent;
	}
    
    public boolean isStatusConfirmed() {
		return statusConfirmed;
	}

	@Override
	public String toString() {
		return "Alarm{" +
				"id=" + id +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", preAlarmDelayParameter='" + preAlarmDelayParameter + '\'' +
				", notifyDelayParameter='" + notifyDelayParameter + '\'' +
				", remoteNotification=" + remoteNotification +
				", priority=" + priority +
				", autoStop=" + autoStop +
				", silent=" + silent +
				", elapseCondition=" + elapseCondition +
				", level=" + level +
				", condition=" + condition +
				", startCondition=" + startCondition +
				", status=" + status +
				", statusConfirmed=" + statusConfirmed +
				", phoneNotificationExcluded=" + phoneNotificationExcluded +
				", details='" + details + '\'' +
				", gasName='" + gasName + '\'' +
				", gasValue='" + gasValue + '\'' +
				", gasUnits='" + gasUnits + '\'' +
				", gasTimestamp=" + gasTimestamp +
				'}';
	}

    /**
     * Clears the condition, which sets status 0 and unconfirms it, then empties details so
     * getDetails can fall back to the gas text.
     */
    public void reset() {
    	this.updateCondition(false);
    	this.setDetails("");
    }
	
	/**
	 * elapseCondition is in seconds. With 5, a true condition reported less than 5000 ms after
	 * startCondition, which its first report sets, does not advance the status.
	 */
	public void updateCondition(boolean isConditionNow) {
		// ignore the condition until the elapse time since its start has passed; a new condition
		// starts that time
		if (isConditionNow && elapseCondition > 0 && !this.condition) {
			// Only the first true report of a run marks the condition and stamps its start. Later
			// true reports leave startCondition unchanged, so the wait counts from the first one.
			this.condition = true;
			setStartCondition(System.currentTimeMillis());
		}
		// Example with elapseCondition 5: reports at 0 s and 3 s return here. A report at 6 s
		// passes, and because condition is already true the status then advances from 0.
		if (isConditionNow && elapseCondition > 0 && (System.currentTimeMillis()-getStartCondition()) < 1000*elapseCondition) {
			return;
		}
		
		// status 4 is not changed while the condition holds
		if (isConditionNow && status == 4) {
			// Returning before condition is updated leaves status 4 and its confirmation
			// untouched.
			return;
		}
		
		// Captured before overwriting so that a fresh run without an elapse delay stamps its start
		// time below.
		boolean wasCondition = this.condition;
		this.condition = isConditionNow;
		
		if (isConditionNow) {
			if (status != 4) {		
				if (!wasCondition) {
					setStartCondition(System.currentTimeMillis());
				}
			    // Only status 0 advances; a true report while in 1, 2 or 3 leaves the status as it
			    // is.
			    if (getStatus() == 0) {
			    	// with a pre-alarm delay the alarm goes to status 1 first, otherwise straight to 2
			    	if (!StringUtils.isBlank(this.preAlarmDelayParameter))
			    		setStatus(1);
			    	else
			    		setStatus(2);
		    		this.statusConfirmed = false;
			    }		
			}
		} 
		else {
			// always clear the status (regardless of pre-warning or not)
			this.status = 0;
    		this.statusConfirmed = false;
		}
	}
	
	public void setDetails(String details) {
        this.details = details;
    }
	
	public void setElapseCondition(int elapseCondition) {
		this.elapseCondition = elapseCondition;
	}
}
