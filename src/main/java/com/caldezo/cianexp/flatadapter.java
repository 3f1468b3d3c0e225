/*
 * List adapter that shows flat objects in rows of R.layout.flat_item. The constructor loads the
 * flat_id of every saved entry from six tables through Utils.db_flat_index into summ_list, and
 * getView uses that list to choose the favourite icon for each row. summ_list is filled only in
 * the constructor, so updateA redraws rows from the current objects list with the ids loaded at
 * construction. getView also keeps lastPosition between calls to choose a scroll animation.
 */
package com.caldezo.cianexp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class flatadapter extends BaseAdapter {  
	 Context ctx;  
	 LayoutInflater lInflater;  
	 ArrayList<flat> objects;
	 
	 /**
	  * Saved flat_id lists per table; after construction they serve only to build summ_list.
	  */
	 List<String> rent_flat;
	 List<String> sale_flat;
	 List<String> sale_house;
	 List<String> rent_house;
	 List<String> rent_office;
	 List<String> sale_office;
	 List<String> summ_list;
	 
	 flatadapter(Context context, ArrayList<flat> product) {  
		    ctx = context;  
		    objects = product;
		    summ_list = new ArrayList<String>();
		    rent_flat = new ArrayList<String>();
			 sale_flat = new ArrayList<String>();
			 sale_house = new ArrayList<String>();
			 rent_house = new ArrayList<String>();
			 rent_office = new ArrayList<String>();
			 sale_office = new ArrayList<String>();
			 
			 rent_flat = Utils.db_flat_index("SavedFlat", ctx);
			 sale_flat = Utils.db_flat_index("SavedSellFlat", ctx);
			 sale_house = Utils.db_flat_index("SavedSaleHouse", ctx);
			 rent_house = Utils.db_flat_index("SavedRentHouse", ctx);	
			 rent_office = Utils.db_flat_index("SavedRentOffice", ctx);
			 sale_office = Utils.db_flat_index("SavedSaleOffice", ctx);
			 
			 // The six lists are merged so one lookup covers every category; an id present in
			 // several tables appears several times, which flat_exist tolerates.
			 summ_list.clear();
             summ_list.addAll(rent_flat);
             summ_list.addAll(sale_flat);
             summ_list.addAll(rent_house);
             summ_list.addAll(sale_house);
             summ_list.addAll(rent_office);
             summ_list.addAll(sale_office);
		    lInflater = (LayoutInflater) ctx
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		  }  
	 
	  // кол-во элементов  
	  @Override  
	  public int getCount() {  
	    return objects.size();  
	  }  
	 
	  // элемент по позиции  
	  @Override  
	  public Object getItem(int position) {  
	    return objects.get(position);  
	  }  
	 
	  // id по позиции  
	  @Override  
	  public long getItemId(int position) {  
	    // Ids are row positions, not listing ids, so they change whenever objects is reordered.
	    return position;  
	  }  
	  
	  /**
	   * Position of the last row bound; -1 makes row 0 count as moving down on first display.
	   */
	  private int lastPosition = -1;

	  // пункт списка  
	  @Override  
	  public View getView(int position, View convertView, ViewGroup parent) {  
	    // используем созданные, но не используемые view  
	    View view = convertView;  
	    ViewHolder holder;  
	    // A recycled view already carries its ViewHolder in its tag, so the findViewById lookups
	    // run only for freshly inflated rows.
	    if (view == null) {  
	      view = lInflater.inflate(R.layout.flat_item, parent, false);  
	  
	      // настраиваем отображение для каждого элемента списка  
		  holder = new ViewHolder();  
		  holder.textView = (TextView) view.findViewById(R.id.label);
		  holder.textView2 = (TextView) view.findViewById(R.id.textView2);
		  holder.textView3 = (TextView) view.findViewById(R.id.textView3);  
		  holder.textView4 = (TextView) view.findViewById(R.id.textView4);
		  holder.textView9 = (TextView) view.findViewById(R.id.textView9);
		  holder.textView10 = (TextView) view.findViewById(R.id.textView10);
		  holder.imageView = (ImageView) view.findViewById(R.id.imageView);
		  holder.imageView2 = (ImageView) view.findViewById(R.id.imageView2);
		  view.setTag(holder);
	    } else {
	    	holder = (ViewHolder) view.getTag();
	    }  
	  
	    // заполняем пустой шаблон данными из списка
	    // адаптера  
	    flat p = getFlat(position);  
	  
	    // заполняем View в пункте списка данными
	    // ниже выводятся данные из ArrayList в соответствии с позицией
	    if (p.flat_active.equals("false")) holder.textView.setText("объявление снято");
	    else holder.textView.setText(p.flat_price);  
	    // Joining with a space and then trimming avoids a leading or trailing space when street or
	    // house is empty, e.g. street "Lenina" and house "" shows "Lenina".
	    String address_temp = p.flat_street + " " + p.flat_house;
	    String metro_temp = p.flat_metro + " " +  p.flat_dist;
	    holder.textView3.setText(address_temp.trim());
	    holder.textView2.setText(metro_temp.trim()); 
	    holder.textView4.setText(p.flat_comments);  
	    holder.textView9.setText(p.flat_type);
	    holder.textView10.setText(p.flat_time);
	    
	    // Every branch sets an image, which matters because recycled rows would otherwise keep the
	    // previous listing's icon.
	    if (p.flat_have_foto.equals("true")) holder.imageView.setImageResource(R.drawable.have_foto);
	    else holder.imageView.setImageResource(R.drawable.dont_have_foto);
	    
	    if (Utils.flat_exist(p.flat_id, summ_list)) {
			holder.imageView2.setImageResource(R.drawable.favor);
						}
		else {
			holder.imageView2.setImageResource(R.drawable.not_favor);
						}
		
		// Rows bound at a higher position than the last one use up_from_down and lower ones
		// down_from_up. Example: binding 3 then 4 uses up_from_down, then 2 uses down_from_up.
		Animation animation = AnimationUtils.loadAnimation(ctx, (position > lastPosition) ? R.anim.up_from_down : R.anim.down_from_up);
	    view.startAnimation(animation);
	    lastPosition = position;
	    
	    return view;  
	  }  
	  
	  static class ViewHolder {  
		    public TextView textView;  
		    public TextView textView2;
		    public TextView textView3;
		    public TextView textView4;
		    public TextView textView5;
		    public TextView textView6;  
		    public TextView textView9;
		    public TextView textView10;  
		    public ImageView imageView;
		    public ImageView imageView2;
		  }

	  
	  flat getFlat(int position) {  
	    return ((flat) getItem(position));  
	  }  

	  /**
	   * Returns null only to satisfy the Void return type; it triggers a redraw of visible rows
	   * without reloading summ_list.
	   */
	  public Void updateA(){
		  
		  notifyDataSetChanged();
	      return null;  
	  }

	}
