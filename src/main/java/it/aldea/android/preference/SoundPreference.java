/*
 * A list preference for picking a sound: tapping an item plays the raw resource named by its entry
 * value, and OK stores that value. It keeps its own value field and persists it with
 * persistString, instead of using the base class's stored value. The entries and entryValues
 * fields are filled only when the dialog is prepared. Until then, findIndexOfValue returns -1,
 * getEntry returns null and setValueIndex does nothing. SoundPreferenceState carries the value
 * through saved instance state when the preference is not persistent.
 */
package it.aldea.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.util.AttributeSet;

import app.config.AppLogger;

public class SoundPreference extends ListPreference {
    /**
     * Parcel layout: the super state first, then the value string; the parcel constructor reads in
     * the same order as writeToParcel.
     */
    private static class SoundPreferenceState extends BaseSavedState {
        String value;

        public SoundPreferenceState(Parcel source) {
            super(source);
            value = source.readString();
        }

        public SoundPreferenceState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        /**
         * The framework uses CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SoundPreferenceState> CREATOR =
            new Parcelable.Creator<SoundPreferenceState>() {
                public SoundPreferenceState createFromParcel(Parcel in) {
                    return new SoundPreferenceState(in);
                }

                public SoundPreferenceState[] newArray(int size) {
                    return new SoundPreferenceState[size];
                }
            };
    }
    
    private final static String className="SoundPreference";
    /**
     * Static, so it is shared by all instances; only the one-argument constructor sets it. It may
     * therefore be null, which is why every catch block checks it before use.
     */
    static AppLogger logger;
    
    private String value; 
    /**
     * The row checked in the dialog; it is set when the dialog is built, changed on each tap and
     * read on close.
     */
    private int selectedIndex;
    CharSequence[] entries;
    CharSequence[] entryValues;
    /**
     * The player for the current preview sound; it is replaced on each tap and released when the
     * dialog closes.
     */
    private MediaPlayer player;
    
    public SoundPreference(Context context) {
        super(context);
        try {
            logger = new AppLogger(context, className);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private int getSelectedIndex() {
        return findIndexOfValue(this.value);
    }
    

    @Override
    public int findIndexOfValue(String value) {
      if (value != null && this.entryValues != null) {
        // Scans from the last entry to the first, so if values are duplicated the highest matching
        // index wins.
        for (int i = this.entryValues.length - 1; i >= 0; i--) {
          if (this.entryValues[i].equals(value)) {
            return i;
          }
        }
      }
      return -1;
    }
    
    @Override
    public CharSequence getEntry() {
      int index = getSelectedIndex();
      // Null when the value matches no entry or the dialog has not yet loaded the arrays.
      return index >= 0 && this.entries != null ? this.entries[index] : null;
    }

    @Override
    public String getValue() {
        return this.value;
    }
    
    @Override
    protected void onDialogClosed(boolean positive) {
        // The change listener can veto the new value; the player is stopped and released whichever
        // button closed the dialog.
        super.onDialogClosed(positive);
        try {
            // Selezione 
            if (positive && selectedIndex >= 0 && entryValues != null) {
                String value = entryValues[selectedIndex].toString();
                if (callChangeListener(value)) {
                    setValue(value);
                }
            }
            
            // Rimuove player
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch(Throwable e) {
            if (logger != null) {
                logger.error(e);
            } else {
                e.printStackTrace();
            }
        }
    } // onDialogClosed
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (player != null) {
            player.release();
        }
    } // onDismiss

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value from XML is read as a string.
        return a.getString(index);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        try {        
            // A player object must exist before the first tap, because the click handler releases
            // the old player before creating a new one.
            player = new MediaPlayer();
            
            // Valori
            entries = getEntries();
            entryValues = getEntryValues();
            
            // The exception is caught below and logged, so the dialog is built without the list or
            // the buttons.
            if (entries == null || entryValues == null) {
              throw new IllegalStateException(
                  "ListPreference requires an entries array and an entryValues array.");
            }
        
            // Elemento Selezionato
            selectedIndex = getSelectedIndex();
            
            // Imposta Dialog
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                    try {
                        String name = entryValues[which].toString();
                        // Looks up a raw resource whose name equals the entry value, e.g. value
                        // "beep" finds R.raw.beep; an unknown name gives 0. A failed create
                        // returns null, and the error is caught and logged.
                        int soundId = getContext().getResources().getIdentifier(
                            name,"raw", getContext().getPackageName());
                        // The previous sound is released first, so only one preview exists at a
                        // time.
                        player.release();
                        player = MediaPlayer.create(getContext(), soundId);
                        player.start();
                     } catch (Exception e) {
                         if (logger != null) {
                             logger.error(e);
                         } else {
                             e.printStackTrace();
                         }
                    }
                }
            };
            
            // An index of -1 shows the list with no item checked.
            builder.setSingleChoiceItems(entries, selectedIndex, listener);
            // The preference itself handles both buttons; its recorded choice becomes the positive
            // flag in onDialogClosed.
            builder.setPositiveButton("Ok", this);
            builder.setNegativeButton("Cancel", this);

        } catch(Throwable e) {
            if (logger != null) {
                logger.error(e);
            } else {
                e.printStackTrace();
            }
        }
    } // onPrepareDialogBuilder

  
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        try {
            // States of any other type, such as plain super state, go to the base class unchanged.
            if (state == null || !state.getClass().equals(SoundPreferenceState.class)) {
                super.onRestoreInstanceState(state);
                return;
            }
            
            SoundPreferenceState soundPreferenceState = (SoundPreferenceState) state;
            super.onRestoreInstanceState(soundPreferenceState.getSuperState());
            setValue(soundPreferenceState.value);
            
        } catch(Throwable e) {
            if (logger != null) {
                logger.error(e);
            } else {
                e.printStackTrace();
            }
        }
    } // onRestoreInstanceState
      
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A persistent value is reloaded from storage in onSetInitialValue, so only the super
        // state is kept.
        if (isPersistent()) {
            return superState;
        }
        SoundPreferenceState soundPreferenceState = new SoundPreferenceState(superState);
        soundPreferenceState.value = getValue();
        return soundPreferenceState;
    } // onSaveInstanceState

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored string is read, with the current field as its fallback.
        // Otherwise the default from onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedString(this.value) : (String) defaultValue);
    } 
    
    
    @Override
    public void setValue(String value) {
        try {
            this.value = value;
            // Only the value field is updated here, not the base class's stored value, which is
            // why getValue is overridden too.
            persistString(value);
        } catch(Exception e) {
            if (logger != null) {
                logger.error(e);
            } else {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void setValueIndex(int index) {
      if (this.entryValues != null) {
        // Until the dialog has loaded entryValues, a call here changes nothing.
        setValue(entryValues[index].toString());
      }
    }
  
} // SoundPreference
