/*
 * Carries an image through a chain of filters. Each with* method returns a copy whose parent is
 * the context it came from, so the original is never changed. The registered composition functions
 * decide how each newly produced image is merged with the image already held.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class FilteringContext implements Cloneable{

	private BufferedImage image;
	private FilteringContext parent;
	/**
	 * ArrayList.clone is shallow, so derived contexts share the function objects but not the list,
	 * and adding or clearing in a copy leaves this list unchanged.
	 */
	private ArrayList<AbstractCompositionFunction> imageCompositions = new ArrayList<AbstractCompositionFunction>();

	public BufferedImage getImage(){ return image; }

	public FilteringContext getParent() { return parent; }

	public void setParent(FilteringContext parent){ this.parent = parent; }
	
	
	public FilteringContext withNewImageCompositionFunction(AbstractCompositionFunction function){
		FilteringContext result = clone();
		result.imageCompositions.add(function);
		result.parent = this;
		return result;
	}

	/**
	 * Later calls to withImage on the result store new images as they are, without composition.
	 */
	public FilteringContext withoutImageCompositionFunction(){
		FilteringContext result = clone();
		result.imageCompositions.clear();
		result.parent = this;
		return result;
	}
	
	/**
	 * Returns a context holding the new image : if there is an existing image,
	 * the image composition functions are applied successively in registration order 
	 */
	public FilteringContext withImage(BufferedImage newImage){
		// The new image is not copied, so the caller's image object is the one that gets stored.
		FilteringContext result = clone(newImage);
		if ( image != null )
			result.image = compose(image, result.image);
		result.parent = this;
		return result;
	}
	
	private BufferedImage compose(BufferedImage oldImage, BufferedImage newImage){
		BufferedImage result = newImage;
		for ( AbstractCompositionFunction composition : imageCompositions )
			result = composition.execute(oldImage, result);
		return result;
	}
	
	@Override
	public FilteringContext clone(){
		FilteringContext result;
		try { result = (FilteringContext)super.clone(); }
		catch ( CloneNotSupportedException ex ){ throw new UnexpectedError(ex); }
		if ( image != null )
			result.image = ImageUtils.copy(image);
		result.imageCompositions = (ArrayList<AbstractCompositionFunction>)imageCompositions.clone();
		result.parent = parent;
		return result;
	}
	
	public FilteringContext clone(BufferedImage newImage){
		FilteringContext result;
		try { result = (FilteringContext)super.clone(); }
		catch ( CloneNotSupportedException ex ){ throw new UnexpectedError(ex); }
		result.image = newImage;
		result.imageCompositions = (ArrayList<AbstractCompositionFunction>)imageCompositions.clone();
		result.parent = parent;
		return result;
	}

	public void logInfo(String msg) { System.out.println(msg); }

	public void logError(String msg) { System.err.println(msg); }

}
