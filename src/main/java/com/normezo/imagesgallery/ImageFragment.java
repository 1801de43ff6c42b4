package com.normezo.imagesgallery;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polites.android.GestureImageView;
import com.normezo.tripto.R;

/**
 * Shows one image, whose path is parsed once into a URI, in a GestureImageView.
 */
public class ImageFragment extends Fragment {
	
	Context context;
	Uri imageUri;

	public ImageFragment() {
	}

	public ImageFragment(Context context, String imagePath) {
		super();
		this.context = context;
		
		imageUri = Uri.parse(imagePath);
		// Kept in the arguments, so a fragment rebuilt by the fragment manager shows the same image.
		Bundle arguments = new Bundle();
		arguments.putParcelable("imageUri", imageUri);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GestureImageView gestureImageView = null;
		
		// With no container there is no parent to attach to, so no view is inflated and null is
		// returned.
		if (container != null) {
			// The layout's root view is the gesture image view itself
			gestureImageView = (GestureImageView) inflater.inflate(R.layout.image_fragment, null);
	        
			imageUri = getArguments().getParcelable("imageUri");
	        gestureImageView.setImageURI(imageUri);
		}
		
		return gestureImageView;

	}

}
