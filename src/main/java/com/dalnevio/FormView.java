/*
 * Builds the vertical view for one questionnaire form: media and a caption, then either a table of
 * nested FormViews for a group form or one question view chosen by question type. Completion
 * events travel upward, because each child question view or sub-form has this view as its
 * forwardListener, and onComplete passes them on to this view's own listener. checkQuestions,
 * getRoute and isComplete either recurse over the sub-forms or defer to the question view. A form
 * with no question can finish by itself after a "TimeOut" given in seconds, through a Handler that
 * checkQuestions cancels. Media files are read from a folder on external storage named after
 * dalneVioActivity.loadedId.
 */
package com.dalnevio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnevio.questions.DatabaseQuestionView;
import com.dalnevio.questions.DateTimeQuestionView;
import com.dalnevio.questions.OpenQuestionView;
import com.dalnevio.questions.PopupQuestionView;
import com.dalnevio.questions.QuestionView;
import com.dalnevio.questions.ScaleQuestionView;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.GroupItem;
import com.dalnevio.structures.Media;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FormView extends LinearLayout implements
		android.text.Html.ImageGetter, QuestionView.ForwardListener {
	/**
	 * This stays null when the form caption is empty, and setMinWidth then does nothing.
	 */
	private TextView formCaptionView;

	private TableLayout groupTable = null;
	/**
	 * Set only for group forms. A non-null subForms is how the query methods tell a group form
	 * from a single form.
	 */
	private ArrayList<FormView> subForms = null;

	/**
	 * Set only for start or form types whose question type is not csNONE. It stays null for group
	 * forms.
	 */
	private QuestionView qv = null;
	public QuestionView.ForwardListener forwardListener = null;
	/**
	 * The handler keeps only a weak reference to the view, so a pending delayed message does not
	 * keep a discarded FormView reachable.
	 */
	private TimeoutHandler timeoutHandler = new TimeoutHandler(this);

	public FormView(Context context) {
		super(context);
	}

	static class TimeoutHandler extends Handler {
		WeakReference<FormView> formViewRef;

		TimeoutHandler(FormView formView) {
			formViewRef = new WeakReference<FormView>(formView);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the view has already been collected, the timeout message is ignored.
			FormView fv = formViewRef.get();
			if (fv != null && fv.forwardListener != null) {
				fv.forwardListener.onComplete(fv);
			}
		}

		public void setTimeOut(long delayMillis) {
			// Removing any queued message first means only one timeout is pending, so a second
			// call restarts the countdown.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	public FormView(Context context, Form form) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		if (form.media.length > 0) {
			for (Media medium : form.media) {
				// First pass, before the caption: images (type 1) at positions 1 to 3. Position 2
				// is placed right and 3 left, while 1 keeps the default params.
				if (medium.type == 1 && medium.position > 0
						&& medium.position < 4) {
					ImageView img = new ImageView(context);
					String path = Environment.getExternalStorageDirectory()
							+ "/dalneVio/" + dalneVioActivity.loadedId + "/";
					
					img.setImageURI(Uri.fromFile(new File(path + medium.fileName)));
					if (medium.position == 2)
						img.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.RIGHT));
					if (medium.position == 3)
						img.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.LEFT));

					addView(img);
				}
			}
		}

		if (!form.caption.equals("")) {
			formCaptionView = new TextView(context);
			formCaptionView.setText(Html.fromHtml(form.caption, this, null));
			
			formCaptionView.setTextAppearance(context,R.style.CaptionStyle);
			
			formCaptionView.setPadding(0,0,0,
					(int)(formCaptionView.getTextSize()*getResources().getDisplayMetrics().density)/2);

			addView(formCaptionView);
			if (dalneVioActivity.forNebu)
				this.setMinWidth(QuestionnaireActivity.currentWidth);
		}
		if (form.media.length > 0) {
			for (Media medium : form.media) {
				// Second pass, after the caption: images at positions above 3, and any medium at
				// position 0 whatever its type. Positions 5 and 8 go right, and 4 and 7 go left.
				if ((medium.type == 1 && medium.position > 3)
						|| medium.position == 0) {
					final ImageView img = new ImageView(context);
					String path = Environment.getExternalStorageDirectory()
							+ "/dalneVio/" + dalneVioActivity.loadedId + "/";
					
					
					img.setImageURI(Uri.fromFile(new File(path + medium.fileName)));
					if (medium.position == 5 || medium.position == 8)
						img.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.RIGHT));
					if (medium.position == 4 || medium.position == 7)
						img.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.LEFT));
					addView(img);

				} else if (medium.type == 2 || medium.type == 4) {
					// The video sits in its own layout, which is set to GONE on completion so it
					// gives up its space. Playback starts as soon as the view is built.
					final LinearLayout videoLayout = new LinearLayout(context);

					VideoView vv = new VideoView(context);
					videoLayout.addView(vv);
					vv.setVideoPath(new File(Environment
							.getExternalStorageDirectory(), "dalneVio/"
							+ dalneVioActivity.loadedId + "/" + medium.fileName)
							.getAbsolutePath());

					vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							videoLayout.setVisibility(INVISIBLE);
							videoLayout.setVisibility(GONE);
						}

					});
					addView(videoLayout);
					vv.requestFocus();

					vv.start();
				}
			}

		}
		if (form.formType == dalneVioActivity.csGROUP) {
			// With zero columns, the row-break test would be true for the first item and add an
			// empty row. Using 1 gives one item per row.
			if (form.group.columns == 0)
				form.group.columns = 1;

			int currentColCount = 0;
			TableRow row = new TableRow(context);
			groupTable = new TableLayout(context);
			subForms = new ArrayList<FormView>();

			for (GroupItem item : form.group.groupItems) {
				// A new row starts only once the count has reached the column limit, so a wide
				// item can overflow a row. For example, with 2 columns and widths 1 and 2, both
				// items share a row with a count of 3, and the next item starts a new row.
				if (currentColCount >= form.group.columns) {
					groupTable.addView(row);
					row = new TableRow(context);
					row.setPadding(row.getPaddingLeft(), 32,
							row.getPaddingRight(), row.getPaddingBottom());
					currentColCount = 0;
				}
				currentColCount += item.columns;
				// Sub-forms are looked up by name and built recursively, so groups can nest.
				Form subForm = dalneVioActivity.getForm(item.formName);
				FormView subFormView = new FormView(context, subForm);
				subFormView.forwardListener = this;
				
				// A count larger than the item's own width means the item is not first in its row,
				// so a left padding of 32 separates it from its neighbour.
				if (currentColCount > item.columns)
					subFormView.setPadding(32, subFormView.getPaddingTop(),
							subFormView.getPaddingRight(),
							subFormView.getPaddingBottom());

				subForms.add(subFormView);

				// Any existing params are reused. The span makes the sub-form cover item.columns
				// table columns.
				TableRow.LayoutParams params = (TableRow.LayoutParams) subFormView
						.getLayoutParams();
				if (params == null)
					params = new TableRow.LayoutParams();
				params.span = item.columns;
				subFormView.setLayoutParams(params);
				row.addView(subFormView);

			}
			groupTable.addView(row);
			addView(groupTable);
		} else {
			if (form.formType == dalneVioActivity.csSTART || form.formType == dalneVioActivity.csFORM) {
				switch (form.question.questionType) {
				case dalneVioActivity.csNONE:
					// TimeOut is given in seconds
					if (form.others.containsKey("TimeOut")) {
						if (!form.others.get("TimeOut").equals("")) {
							// Seconds become milliseconds, so "5" gives 5000. A value that is not
							// numeric makes Integer.valueOf throw.
							timeoutHandler.setTimeOut(1000 * Integer
									.valueOf(form.others.get("TimeOut")));
						}
					}
					break;
				case dalneVioActivity.csLANGUAGE:
				case dalneVioActivity.csSINGLE:
				case dalneVioActivity.csMULTIPLE:
					qv = new QuestionView(context, form);
					addView(qv);
					break;
				case dalneVioActivity.csPOPUP:
				case dalneVioActivity.csMULTIPOPUP:
					qv = new PopupQuestionView(context, form);
					addView(qv);
					break;
				case dalneVioActivity.csNUMBER:
				case dalneVioActivity.csOPEN:
				case dalneVioActivity.csTEXT:
					qv = new OpenQuestionView(context, form);
					addView(qv);
					break;
				case dalneVioActivity.csDATABASE:
					qv = new DatabaseQuestionView(context, form);
					addView(qv);
					break;
				case dalneVioActivity.csDATETIME:
					qv = new DateTimeQuestionView(context, form);
					addView(qv);
					break;
				case dalneVioActivity.csSCALE:
				case dalneVioActivity.csXPOINTSCALE:
					qv = new ScaleQuestionView(context, form);
					addView(qv);
					break;
				// Question types that are not listed fall back to the plain QuestionView.
				default:
					qv = new QuestionView(context, form);
					addView(qv);
					break;
				}

				if (qv != null)
					qv.forwardListener = this;
			}
		}

	}

	@Override
	public Drawable getDrawable(String source) {
		LevelListDrawable d = new LevelListDrawable();
		// The "DubImages/" prefix is stripped so the source resolves inside the loaded form
		// folder. If the file cannot be decoded, this returns null.
		source = source.replace("DubImages/", "");

		String path = Environment.getExternalStorageDirectory() + "/dalneVio/"
				+ dalneVioActivity.loadedId + "/";

		Drawable image = Drawable.createFromPath(path + source);
		if (image == null) {
			d = null;
		} else {
			d.addLevel(0, 0, image);
			// Level 0 is bounded to the image's intrinsic size so the caption text lays out around
			// it.
			d.setBounds(0, 0, image.getIntrinsicWidth(),
					image.getIntrinsicHeight());
		}
		return d;
	}
	
	boolean checkQuestions() {
		// Any pending timeout is cancelled, so the form does not also forward itself automatically
		// once it has been checked. Checking stops at the first failing sub-form, and a form with
		// neither a question nor sub-forms passes.
		timeoutHandler.removeMessages(0);
		if (qv != null)
			return qv.checkQuestion();
		else if (subForms != null) {
			for (FormView f : subForms) {
				if (!f.checkQuestions())
					return false;
			}
		}
		return true;
	}
	
	public String getRoute() {
		// The first non-empty route among the sub-forms, in order, wins. The result is empty when
		// none of them has one.
		String route = "";
		if (subForms != null) {
			for (FormView f : subForms) {
				route = f.getRoute();
				if (!route.equals("")) break;
			}
		} else if (qv != null)
			route = qv.getRoute();
		return route;
	}
	
	public void setMinWidth(int minWidth) {
		if (formCaptionView != null) {
			ViewGroup.LayoutParams params = formCaptionView.getLayoutParams();
			// The caption width is the larger of minWidth and the question view's width. When this
			// runs from the constructor, qv is not yet created, so minWidth is used as it stands.
			if (qv != null)
				if (minWidth < qv.getWidth())
					params.width = qv.getWidth();
				else
					params.width = minWidth;
			else 
				params.width = minWidth;
			
			formCaptionView.setLayoutParams(params);
		}
		
	}
	

	@Override
	public void onComplete(View view) {
		if (forwardListener != null)
			forwardListener.onComplete(this);
	}
	

	public boolean isComplete() {
		boolean complete = true;
		// Unlike checkQuestions, this visits every sub-form without stopping early. A form with no
		// question and no sub-forms counts as complete.
		if (subForms == null) {
			if (qv != null)
				complete = qv.isComplete();
		} else {
			for (FormView v : subForms)  {
				if (!v.isComplete())
						complete = false;
			}
		}
	
		return complete;
	}
}
