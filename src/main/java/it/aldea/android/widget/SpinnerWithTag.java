package it.aldea.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import app.data.NamedValue;

/**
 * Every element in the list must be a NamedValue, and the "tag" is its getValue().
 */
public class SpinnerWithTag extends AppCompatSpinner
{
   private List items;

	public SpinnerWithTag(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	/**
	 * The list is kept as given, and the selection is matched by equals() on the value. If nothing
	 * matches, the default selection stays.
	 */
	public ArrayAdapter populate(List  entities, Object selected, int resId) {		
		
		this.items=entities;
		
		ArrayAdapter aa = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, entities);
	    aa.setDropDownViewResource(resId);
	    setAdapter(aa);
	    if(selected!=null) {
	    	for(Object o:entities) {
		    	NamedValue v=(NamedValue)o;
		    	if(v.getValue().equals(selected)) {
		    		setSelection(aa.getPosition(v));
		    		break;
		    	}
		    }
	    }
	    
	    return aa;
	}
	
	public Object getSelectedItemTag() {
		// ArrayAdapter uses the position as the item id, so the id works as an index. This needs
		// populate() to have run first. Nothing selected gives null.
		if (getSelectedItemPosition() < 0) return null;
		return ((NamedValue)items.get((int)getSelectedItemId())).getValue();
	}

	public void setSelectedItemFromTag(Object tag) {
    	if(items==null) {
    		return;
    	}
		
		for (int i = 0; i < items.size(); i++) {
			NamedValue nv=(NamedValue)items.get(i);
			// The first match wins, and an unmatched tag leaves the selection unchanged.
			if(nv.getValue().equals(tag)) {
				setSelection(i);
				break;
			}			
	    }
	}

	/**
	 * Ridefinito per restituire l'elemento selezionato
	 * come NamedValue
	 * @return NamedValue
	 */
	@Override
	public NamedValue getSelectedItem() {
		if(items==null || getSelectedItemPosition() < 0) {
			return null;
		}
		return (NamedValue)items.get(getSelectedItemPosition());
	}
	
}
