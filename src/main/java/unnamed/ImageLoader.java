/*
 * Loads asset bitmaps off the UI thread for an adapter's ImageViews. display checks a weak
 * in-memory cache and, on a miss, pushes a request onto a stack that one background LoaderThread
 * watches, showing a stub in the meantime. The thread pops the newest request, decodes it through
 * MoneyUtils, caches it, and posts an ImageSetter to the view's main looper, which sets the image
 * and calls notifyDataSetChanged on the adapter. The thread starts on first use and ends after ten
 * idle seconds, leaving a new unstarted thread for the next request.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldavel.android.R;

import java.io.File;
import java.util.Stack;
import java.util.WeakHashMap;

public class ImageLoader {
	RequestQueue queue; 
	/**
	 * WeakHashMap drops an entry once its key string is no longer strongly reachable, so cached
	 * bitmaps can vanish and be loaded again.
	 */
	private WeakHashMap<String,Bitmap> memoryCache=new WeakHashMap<String, Bitmap>();
	private File cacheDir;
	private Bitmap stubBitmap=null;
	private boolean cacheAvailable=true;
	Context context;
	LoaderThread worker;
	BaseAdapter adapter=null;
	public ImageLoader(Context context,BaseAdapter a) {
		queue = new RequestQueue();
		worker=new LoaderThread();
		adapter=a;
		init(context);
	}
	final int stubResId=R.drawable.stub;
	static final long idleMillis = 10000;
	boolean active =true;
	void init(Context context){
		this.context=context;
		// Make background thread low priority, to avoid affecting UI performance
		worker.setPriority(Thread.NORM_PRIORITY-1);
		stubBitmap=BitmapFactory.decodeResource(context.getResources(), stubResId);
		try {
			//find the dir to save cached images        	 
			this.cacheDir=context.getCacheDir();                        

			Log.d("cacheDir", cacheDir.toString());

			if(!cacheDir.exists())                
				cacheDir.mkdirs();
			Log.d("cacheDir11111111111111", cacheDir.toString());
		} catch (Exception e) {
			cacheAvailable=false;
		}
	}
	public void display(String key,Activity owner,ImageView imageView){
		displayOrStub(key, owner, imageView, true);
	}	
	public void displayOrStub(String key,Activity owner,ImageView imageView,boolean isStubEnabled){
		boolean hit; Bitmap cached;
		// A hit is decided by containsKey, so a key whose load returned null stays cached as null
		// and is shown as no image rather than being requested again.
		synchronized (memoryCache) { hit=memoryCache.containsKey(key); cached=memoryCache.get(key); }
		if(hit){			
			imageView.setImageBitmap(cached);			
		}else{			
			this.enqueue(key, owner, imageView);
			// With isStubEnabled false the view keeps its current image until the load lands.
			if(isStubEnabled) imageView.setImageResource(stubResId);
		}
	}
	private void enqueue(String key,Activity owner,ImageView imageView) {

		try {

			// Pending requests for this ImageView are dropped first, so a recycled view ends up
			// showing only its latest key.
			queue.cancel(imageView);
			ImageRequest r = new ImageRequest(key, imageView);
			synchronized (queue.requests) {
				queue.requests.push(r);
				queue.requests.notifyAll();	
			}

			// The worker starts on the first enqueue after it was made; a Thread can be started
			// only once, hence the NEW check.
			if ( worker.getState() == Thread.State.NEW ) {
				worker.start();
			}

		}
		catch (Exception localException) {

		}

	}
	private Bitmap loadBitmap(String key){
			return MoneyUtils.loadAssetBitmap(context, key);
	}

	class ImageRequest{
		public String key;
		public ImageView view;
		public ImageRequest(String key,ImageView view){
			this.key = key;
			this.view = view;
		}
	}

	class RequestQueue {
		/**
		 * A Stack makes the queue last-in first-out, so the most recently requested image loads
		 * first.
		 */
		private Stack<ImageRequest> requests;
		public RequestQueue(){
			requests = new Stack<ImageRequest>();
		}

		public void cancel(ImageView iv){
			int k=0;
			while(k<requests.size()){
				ImageRequest r=requests.get(k);
				// After a removal the next element moves down into index k, so k is not advanced.
				if(r.view==iv) {
					requests.remove(k);
					continue;
				}
				k++;
			}
		}
	}

	class LoaderThread extends Thread {
		public void run() {
			try {
				Bitmap bitmap=null;
				while (true) {
					// Blocks only while the stack is empty; the notifyAll in enqueue wakes it. Idle
					// that long, the thread ends and lets go of the context, and the next enqueue
					// starts a new one.
					synchronized ( queue.requests ) {
						if (queue.requests.size() == 0 ) {
							queue.requests.wait(idleMillis);
						}
						if (queue.requests.size() == 0 ) {
							worker = new LoaderThread();
							return;
						}
					}
					if (queue.requests.size() != 0 ) {
						ImageRequest r;
						synchronized ( queue.requests ) { r = queue.requests.pop(); }
						bitmap=loadBitmap(r.key);
						synchronized (memoryCache) { memoryCache.put(r.key, bitmap); }
						Handler handler = new Handler(r.view.getContext().getMainLooper());
						handler.post(new ImageSetter(bitmap,r.view,adapter));
					}
					if ( Thread.interrupted() ) { break;}
				}
			}
			catch (InterruptedException e) {
			}
		}
	}
	class ImageSetter implements Runnable {
		BaseAdapter adapter =null;
		Bitmap bitmap;
		ImageView view;
		public ImageSetter(Bitmap bitmap,ImageView view,BaseAdapter adapter) {
			this.bitmap = bitmap;
			this.view = view;
			this.adapter=adapter;
		}
		public void run() {
			// A null bitmap falls back to the stub drawable.
			if(bitmap!=null) view.setImageBitmap(bitmap);
			else view.setImageResource(stubResId);
			if(adapter!=null) adapter.notifyDataSetChanged();
		}
	}
}
