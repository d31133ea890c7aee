/*
 * Runs incremental find-in-text over a JTextPane. Typing in the find field, editing the document
 * or swapping the pane's document queues executeSearch on the event thread. That call skips
 * repeated searches, clears old highlights and hands a cookie-tagged SearchRunnable to one
 * background thread. Results whose cookie is no longer current are discarded. Accepted results
 * replace searchMarkers and are painted orange, while next and previous move a cursor through
 * them, tinting the current match's paragraph and moving the caret. The controller's monitor
 * guards the cookie and the list of running searches, which both threads touch.
 */
package net.cyvedex.swing.text.search;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.Icons;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.UIResources;

public class TextSearchController {

	private final static String RESOURCEKEY_FINDTEXTFIELD_LABEL = "TextSearchController.findTextField.label";
	private final static String RESOURCEKEY_FINDNEXTBUTTON_LABEL = "TextSearchController.findNextButton.label";
	private final static String RESOURCEKEY_FINDPREVIOUSBUTTON_LABEL = "TextSearchController.findPreviousButton.label";
	private final static String RESOURCEKEY_FINDRESULTS_NOMESSAGE = "TextSearchController.findResults.noMessage";
	private final static String RESOURCEKEY_FINDRESULTS_SEARCHING = "TextSearchController.findResults.searching";
	private final static String RESOURCEKEY_FINDRESULTS_NOTFOUND = "TextSearchController.findResults.notFound";
	private final static String RESOURCEKEY_FINDRESULTS_FOUNDITEMS = "TextSearchController.findResults.foundItems";
	private final static String RESOURCEKEY_FINDRESULTS_TRAVERSAL = "TextSearchController.findResults.foundItems.traversal";

	private static final String PROPERTY_DOCUMENTCHANGE = "document";

	/**
	 * Shared by every controller: searchMatchAttributes marks each match,
	 * selectedSearchMatchRowAttributes tints the paragraph of the match under the cursor, and
	 * emptyAttributes used with replace=true strips all character attributes.
	 */
	private static final SimpleAttributeSet searchMatchAttributes;
	private static final SimpleAttributeSet defaultAttributes;
	private static final SimpleAttributeSet emptyAttributes;
	private static final SimpleAttributeSet selectedSearchMatchRowAttributes;

	static {
		searchMatchAttributes = new SimpleAttributeSet();
		emptyAttributes = new SimpleAttributeSet();
		selectedSearchMatchRowAttributes = new SimpleAttributeSet();
		defaultAttributes = new SimpleAttributeSet();
		StyleConstants.setBackground(searchMatchAttributes, Color.ORANGE);
		StyleConstants.setBackground(selectedSearchMatchRowAttributes, UIResources.COLOR_RED_PALE);
		StyleConstants.setBackground(defaultAttributes, Color.WHITE);
	}

	/**
	 * Matches of the last accepted search, in ascending offset order as findAllInstances produces
	 * them.
	 */
	private final List<SearchMarker> searchMarkers;
	/**
	 * Incremented by every executeSearch call that passes the repeat check; a SearchRunnable
	 * holding an older value stops early and its results are dropped.
	 */
	private int currentSearchCookie;
	/**
	 * -1 when no match is selected, otherwise an index into searchMarkers.
	 */
	private int searchMarkerCursor;
	private String previousSearchTerm;
	/**
	 * Bumped on every insert, remove and document swap. The previous-version field starts at -1 so
	 * the first search never counts as a repeat.
	 */
	private int documentContentVersion;
	private int previousSearchDocumentContentVersion;
	/**
	 * One worker thread runs searches one at a time in submission order, so a superseded search
	 * that is still queued exits at its first cookie check.
	 */
	private final ExecutorService searchExecutor;
	/**
	 * Searches submitted but not yet finished; while this is non-empty the results label shows the
	 * searching state. The search thread removes entries through a synchronized method.
	 */
	private final List<SearchRunnable> activeSearchRunnables;
	private final JButton findNextButton;
	private final JTextField findTextField;
	private final JButton findPreviousButton;
	private final JLabel findLabel;
	private final JLabel findResultsLabel;
	private StyledDocument searchDocument;
	private JTextPane searchTextPane;
	private DocumentListener docListener;

	public TextSearchController(JTextPane searchTextPane) {
		this.searchTextPane = searchTextPane;
		this.previousSearchDocumentContentVersion = -1;
		this.searchMarkerCursor = -1;
		this.searchMarkers = Collections.synchronizedList(new ArrayList<SearchMarker>());
		this.currentSearchCookie = 0;
		this.searchExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryImpl());
		this.activeSearchRunnables = new ArrayList<SearchRunnable>();

		this.findLabel = new JLabel(Resources.getString(RESOURCEKEY_FINDTEXTFIELD_LABEL));
		this.findTextField = new JTextField();
		this.findTextField.setMargin(new Insets(2, 4, 2, 4));
		// Selecting the whole term on focus lets the next keystrokes replace it.
		this.findTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				findTextField.selectAll();
			}
		});
		this.findNextButton = ButtonFactory.getIconButton("/org.eclipse.team.ui/icons/full/elcl16/next_nav.gif",
				Resources.getString(RESOURCEKEY_FINDNEXTBUTTON_LABEL));
		this.findPreviousButton = ButtonFactory.getIconButton("/org.eclipse.team.ui/icons/full/elcl16/prev_nav.gif",
				Resources.getString(RESOURCEKEY_FINDPREVIOUSBUTTON_LABEL));
		this.findResultsLabel = new JLabel(Resources.getString(RESOURCEKEY_FINDRESULTS_NOMESSAGE), JLabel.RIGHT);
		MiscSwingUtils.setComponentDimensions(findResultsLabel, 100, 24);

		this.searchDocument = this.searchTextPane.getStyledDocument();

		// When the pane is given a new document, the listener moves from the old document to the
		// new one and the search reruns against the new content.
		this.searchTextPane.addPropertyChangeListener(PROPERTY_DOCUMENTCHANGE, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The version bump keeps executeSearch from treating this as a repeat of the last
				// search.
				documentContentVersion++;
				searchDocument.removeDocumentListener(docListener);
				searchDocument = searchTextPane.getStyledDocument();
				searchDocument.addDocumentListener(docListener);
				executeSearch();
			}
		});
		this.findNextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				executeFindNext();
			}
		});
		this.findPreviousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				executeFindPrevious();
			}
		});
		this.findTextField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped is delivered before the field inserts the typed character, so the
				// search is deferred until getSearchTerm can see it.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						executeSearch();
						findTextField.requestFocusInWindow();
					}
				});
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		// changedUpdate is ignored because attribute changes, including the highlighting this
		// class applies, must not start new searches.
		this.docListener = new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				handleMutativeDocumentUpdate();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				handleMutativeDocumentUpdate();
			}
		};
		this.searchDocument.addDocumentListener(docListener);
		// Queues a first search for the current field text. At construction the field is empty, so
		// this only resets the results UI.
		handleMutativeDocumentUpdate();
	}

	public JTextPane getSearchTextPane() {
		return searchTextPane;
	}

	/**
	 * Picks one of four states. With an empty term or empty document everything is blanked and
	 * disabled. With a search running it shows searching. With no matches it shows not found.
	 * Otherwise it shows the count, for example 3 matches formatted into foundItems, and enables
	 * both buttons.
	 */
	protected synchronized void updateUiElements() {
		if (getSearchTerm().length() == 0 || !hasSearchContent()) {
			this.getFindResultsLabel().setIcon(null);
			this.getFindResultsLabel().setText(null);
			this.getFindNextButton().setEnabled(false);
			this.getFindPreviousButton().setEnabled(false);
		} else {
			if (!activeSearchRunnables.isEmpty()) {
				this.getFindResultsLabel().setIcon(Icons.getIcon("/org.eclipse.debug.ui/icons/full/obj16/thread_obj.gif"));
				this.getFindResultsLabel().setText(Resources.getString(RESOURCEKEY_FINDRESULTS_SEARCHING));
				this.getFindNextButton().setEnabled(false);
				this.getFindPreviousButton().setEnabled(false);
			} else {
				if (this.searchMarkers.isEmpty()) {
					this.getFindResultsLabel().setIcon(
							Icons.getIcon("/org.eclipse.jdt.ui/icons/full/obj16/quickfix_error_obj.gif"));
					this.getFindResultsLabel().setText(Resources.getString(RESOURCEKEY_FINDRESULTS_NOTFOUND));
					this.getFindNextButton().setEnabled(false);
					this.getFindPreviousButton().setEnabled(false);
				} else {
					this.getFindResultsLabel().setIcon(
							Icons.getIcon("/org.eclipse.jdt.ui/icons/full/obj16/quickassist_obj.gif"));
					this.getFindResultsLabel().setText(
							Resources.getFormattedString(RESOURCEKEY_FINDRESULTS_FOUNDITEMS, this.searchMarkers.size()));
					this.getFindNextButton().setEnabled(true);
					this.getFindPreviousButton().setEnabled(true);
				}
			}
		}
	}

	/**
	 * Shows a 1-based position: a cursor of 0 among 5 matches is formatted with 1 and 5.
	 */
	private void updateResultsLabelForSearchMarkerTraversal() {
		getFindResultsLabel().setIcon(Icons.getIcon("/org.eclipse.jdt.ui/icons/full/obj16/quickassist_obj.gif"));
		getFindResultsLabel()
				.setText(
						Resources.getFormattedString(RESOURCEKEY_FINDRESULTS_TRAVERSAL, this.searchMarkerCursor + 1,
								this.searchMarkers.size()));
	}

	public StyledDocument getSearchDocument() {
		return searchDocument;
	}

	/**
	 * The paragraph highlight is cleared first because it covers the match runs. Edits since the
	 * search may have moved the matched text away from the markers' offsets, so the whole document
	 * is then reset with replace=true; the highlights are the only styling it carries.
	 */
	public void removeSearchMarkersFromDocument() {
		if (searchMarkerCursor != -1) {
			deemphasizeSearchMarkerParagraph();
		}
		if (!this.searchMarkers.isEmpty()) {
			getSearchDocument().setCharacterAttributes(0, getSearchDocument().getLength(), emptyAttributes, true);
		}
	}

	/**
	 * replace=false layers the orange background over whatever is there. Traversal re-applies it
	 * after paragraph emphasis, whose background would otherwise cover the matches in that
	 * paragraph.
	 */
	private void updateDocumentWithSearchMarkers() {
		for (SearchMarker marker : this.searchMarkers) {
			getSearchDocument().setCharacterAttributes(marker.getOffset(), marker.getLength(), searchMatchAttributes, false);
		}
	}

	public synchronized void executeSearch() {
		assert SwingUtilities.isEventDispatchThread();
		String searchTerm = getSearchTerm();
		// Same term and no document change since the last search: only re-enable the UI and keep
		// the current markers and cursor.
		if (searchTerm.equals(previousSearchTerm) && previousSearchDocumentContentVersion == documentContentVersion) {
			setSearchUIEnabled(true);
			return;
		}
		// Bumped before any branch, so a search still running for the old term goes stale even
		// when the new term is empty.
		currentSearchCookie++;
		if (searchTerm.length() == 0) {
			// Recording the empty term makes a second empty call with an unchanged version a
			// repeat.
			previousSearchTerm = "";
			if (!this.searchMarkers.isEmpty()) {
				removeSearchMarkersFromDocument();
				this.searchMarkerCursor = -1;
				this.searchMarkers.clear();
			}
			setSearchUIEnabled(true);
			updateUiElements();
			return;
		}
		// previousSearchTerm is left as is here; once text arrives, the version change forces a
		// real search anyway.
		if (getSearchDocument().getLength() == 0) {
			if (!this.searchMarkers.isEmpty()) {
				removeSearchMarkersFromDocument();
				this.searchMarkerCursor = -1;
				this.searchMarkers.clear();
			}
			setSearchUIEnabled(true);
			updateUiElements();
			return;
		}
		if (!this.searchMarkers.isEmpty()) {
			// The paragraph tint is removed while the cursor still indexes the old markers, before
			// the list is cleared.
			deemphasizeSearchMarkerParagraph();
			removeSearchMarkersFromDocument();
			this.searchMarkerCursor = -1;
			this.searchMarkers.clear();
		}
		// Recorded before results arrive, so re-triggering with the same term while it runs does
		// not queue a duplicate.
		previousSearchTerm = searchTerm;
		previousSearchDocumentContentVersion = documentContentVersion;
		SearchRunnable searchRunnable = new SearchRunnable(searchTerm, currentSearchCookie);
		// Added before submission so the updateUiElements call below already shows the searching
		// state.
		activeSearchRunnables.add(searchRunnable);
		this.searchExecutor.execute(searchRunnable);
		updateUiElements();
	}

	/**
	 * Called from the search thread; synchronized with the event-thread readers of
	 * activeSearchRunnables.
	 */
	protected synchronized void removeSearchRunnableFromActiveList(SearchRunnable sr) {
		this.activeSearchRunnables.remove(sr);
	}

	class SearchRunnable implements Runnable {

		private final String searchTerm;
		private final int searchCookie;

		SearchRunnable(String searchTerm, int searchCookie) {
			this.searchTerm = searchTerm;
			this.searchCookie = searchCookie;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append('[').append(this.searchCookie).append("]  ").append(this.searchTerm);
			return sb.toString();
		}
		
		protected boolean checkIsCurrentSearch() {
			return TextSearchController.this.isCurrentSearchCookie(this.searchCookie);
		}

		@Override
		public void run() {
			// A search superseded while still queued exits here without reading the document.
			if (!checkIsCurrentSearch()) {
				removeSearchRunnableFromActiveList(this);
				return;
			}
			String searchDocumentText = getDocumentAsString();
			if (searchDocumentText == null) {
				// the document changed under the read, and that change queues a fresh search
				removeSearchRunnableFromActiveList(this);
				return;
			}
			final List<SearchMarker> results = findAllInstances(this.searchTerm, searchDocumentText);
			try {
				// Waits 100 ms before publishing; a search started during that pause makes the
				// cookie check below discard these results.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// dispose interrupts the search, which then posts nothing
				removeSearchRunnableFromActiveList(this);
				return;
			}
			// Removed before the staleness check, so stale searches also leave the active list and
			// the searching label can clear.
			removeSearchRunnableFromActiveList(this);
			if (!checkIsCurrentSearch()) {
				// abort if a subsequent search has commenced
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleSearchCompleted(SearchRunnable.this, searchCookie, results);
				}
			});
		}

		/**
		 * Collects non-overlapping matches because index advances by the term length: "aa" in
		 * "aaaa" yields offsets 0 and 2, not 1. At the top of the loop, once index is more than
		 * 10000 characters past the last checkpoint, the cookie is checked and a stale search
		 * returns an empty list.
		 */
		private List<SearchMarker> findAllInstances(String searchTerm, String document) {
			List<SearchMarker> searchMarkers = null;
			int index = 0;
			int lastCheckPoint = 0;
			while (true) {
				if (index > (lastCheckPoint + 10000)) {
					if (!checkIsCurrentSearch()) {
						return Collections.emptyList();
					}
					lastCheckPoint = index;
				}
				index = document.indexOf(searchTerm, index);
				if (index == -1) {
					// No match at all returns the shared immutable empty list instead of an
					// allocated one.
					if (searchMarkers == null) {
						return Collections.emptyList();
					} else {
						return searchMarkers;
					}
				} else {
					if (searchMarkers == null) {
						searchMarkers = new ArrayList<SearchMarker>();
					}
					searchMarkers.add(new SearchMarker(index, searchTerm.length()));
					index += searchTerm.length();
				}
			}
		}
	}

	/**
	 * Gives the executor's worker a fixed name; every other thread setting is the default of new
	 * Thread.
	 */
	private static class ThreadFactoryImpl implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Text Search Executor");
		}
	}

	protected synchronized void handleSearchCompleted(SearchRunnable searchRunnable, int searchCookie,
			List<SearchMarker> searchMarkers) {
		assert SwingUtilities.isEventDispatchThread();
		// Rechecked on the event thread because a newer executeSearch may have run after the
		// search thread's own cookie check.
		if (searchCookie != this.currentSearchCookie) {
			return;
		}
		this.searchMarkers.clear();
		this.searchMarkers.addAll(searchMarkers);
		// Painting and the label update run in a further event-thread task, holding the controller
		// monitor like the synchronized methods do.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (TextSearchController.this) {
					updateDocumentWithSearchMarkers();
					updateUiElements();
					setSearchUIEnabled(true);
				}
			}
		});
	}

	/**
	 * Returns null if the document rejects the range, which the search runnable then drops.
	 */
	protected String getDocumentAsString() {
		try {
			return getSearchDocument().getText(0, getSearchDocument().getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Needs at least one marker; the buttons that call this are enabled only when searchMarkers is
	 * non-empty. The cursor wraps from last to first, so with 3 matches a cursor of 2 becomes 0,
	 * and -1 becomes 0.
	 */
	public void executeFindNext() {
		if (this.searchMarkerCursor >= 0) {
			deemphasizeSearchMarkerParagraph();
		}
		if (this.searchMarkerCursor == this.searchMarkers.size() - 1) {
			this.searchMarkerCursor = 0;
		} else {
			this.searchMarkerCursor++;
		}
		emphasizeSearchMarkerParagraph();
		updateDocumentWithSearchMarkers();
		updateResultsLabelForSearchMarkerTraversal();
		scrollToSearchMarker();
	}

	private void scrollToSearchMarker() {
		int offset = getCurrentSearchMarkerOffset();
		if (offset == -1) {
			return;
		}
		// Moving the caret to the match start makes the pane scroll it into view.
		getSearchTextPane().setCaretPosition(offset);
	}

	private int getCurrentSearchMarkerOffset() {
		if (searchMarkerCursor == -1) {
			return -1;
		}
		SearchMarker marker = this.searchMarkers.get(this.searchMarkerCursor);
		return marker.getOffset();
	}

	/**
	 * A cursor of -1 or 0 wraps to the last match, so with 3 matches 0 becomes 2.
	 */
	public void executeFindPrevious() {
		if (this.searchMarkerCursor >= 0) {
			deemphasizeSearchMarkerParagraph();
		}
		if (this.searchMarkerCursor <= 0) {
			this.searchMarkerCursor = this.searchMarkers.size() - 1;
		} else {
			this.searchMarkerCursor--;
		}
		emphasizeSearchMarkerParagraph();
		updateDocumentWithSearchMarkers();
		updateResultsLabelForSearchMarkerTraversal();
		scrollToSearchMarker();
	}

	/**
	 * Tints the whole paragraph, up to its end offset, under the current marker; replace=false
	 * keeps other attributes but replaces the background, including the orange on matches.
	 */
	private void emphasizeSearchMarkerParagraph() {
		SearchMarker marker = this.searchMarkers.get(this.searchMarkerCursor);
		Element paragraphElement = getSearchDocument().getParagraphElement(marker.getOffset());
		if (paragraphElement != null) {
			int length = paragraphElement.getEndOffset() - paragraphElement.getStartOffset();
			getSearchDocument().setCharacterAttributes(paragraphElement.getStartOffset(), length, selectedSearchMatchRowAttributes,
					false);
		}
	}

	/**
	 * replace=true with the empty set strips every attribute from the paragraph, orange highlights
	 * included, which is why traversal repaints all markers afterwards.
	 */
	private void deemphasizeSearchMarkerParagraph() {
		if (this.searchMarkerCursor == -1) {
			return;
		}
		SearchMarker marker = this.searchMarkers.get(this.searchMarkerCursor);
		Element paragraphElement = getSearchDocument().getParagraphElement(marker.getOffset());
		if (paragraphElement != null) {
			int length = paragraphElement.getEndOffset() - paragraphElement.getStartOffset();
			getSearchDocument().setCharacterAttributes(paragraphElement.getStartOffset(), length, emptyAttributes, true);
		}
	}

	public JButton getFindNextButton() {
		return findNextButton;
	}

	public JTextField getFindTextField() {
		return findTextField;
	}

	/**
	 * Interrupts the search thread and drops state. The document listener is detached, so later
	 * edits start no search; the pane's document-change listener stays attached.
	 */
	public void dispose() {
		// Tasks still queued are discarded without running.
		this.searchExecutor.shutdownNow();
		this.activeSearchRunnables.clear();
		this.searchDocument.removeDocumentListener(docListener);
		this.docListener = null;
		this.searchMarkers.clear();
	}

	public JButton getFindPreviousButton() {
		return findPreviousButton;
	}

	public JLabel getFindLabel() {
		return findLabel;
	}

	public JLabel getFindResultsLabel() {
		return findResultsLabel;
	}

	public void setSearchUIEnabled(boolean enabled) {
		getFindLabel().setEnabled(enabled);
		getFindResultsLabel().setEnabled(enabled);
		getFindTextField().setEnabled(enabled);
		// The buttons follow the requested state only when there are matches to move through;
		// otherwise they stay disabled.
		if (this.searchMarkers.isEmpty()) {
			getFindPreviousButton().setEnabled(false);
			getFindNextButton().setEnabled(false);
		} else {
			getFindPreviousButton().setEnabled(enabled);
			getFindNextButton().setEnabled(enabled);
		}
	}

	private boolean hasSearchContent() {
		return this.searchDocument.getLength() > 0;
	}

	/**
	 * The version changes at once, but the search is deferred because document listeners run while
	 * the document is locked for writing, and setting attributes inside that notification would
	 * throw.
	 */
	private void handleMutativeDocumentUpdate() {
		this.documentContentVersion++;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				executeSearch();
			}
		});
	}

	public String getSearchTerm() {
		return getFindTextField().getText();
	}

	/**
	 * An immutable match span. toString prints an inclusive end, so offset 4 with length 3 prints
	 * "4->6"; equals and hashCode compare offset and length.
	 */
	static class SearchMarker {

		private final int offset;
		private final int length;

		SearchMarker(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		int getLength() {
			return length;
		}

		int getOffset() {
			return offset;
		}

		@Override
		public String toString() {
			return this.offset + ("->") + (this.offset + this.length - 1);
		}

		@Override
		public int hashCode() {
			return this.offset ^ this.length;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SearchMarker)) {
				return false;
			}
			SearchMarker other = (SearchMarker) o;
			return this.offset == other.offset && this.length == other.length;
		}

	}

	/**
	 * Synchronized because the search thread reads the cookie while the event thread increments
	 * it.
	 */
	protected synchronized boolean isCurrentSearchCookie(int cookie) {
		return this.currentSearchCookie == cookie;
	}

	protected synchronized int getCurrentSearchCookie() {
		return this.currentSearchCookie;
	}
}
