/*
 * Holds one card deck: the copies of each card number, per-card data and limits, the deck's title,
 * author and regulation, and a static edit deck that the static methods share. readDeckFile parses
 * a deck XML file into a subclass instance made by CardGameInfo.createDeck, hands every parser
 * event to the subclass, and then admits cards only while each card name stays within its maximum.
 * putCardCount changes counts under the same limit and keeps the total copy count in step.
 * outputFile builds the XML through createXMLDocument, writes it to disk and then inserts or
 * updates the deck's row in the DECK_HISTORY provider. Decks also travel through Parcel and
 * Bundle, and subclasses supply card lookup, drawing and any extra information tags.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UToolApplication;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable.RegulationList;
import net.dorrevio.archangel.android.utool.library.data.CardInfoTable.RegulationList.Regulation;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY;
import net.dorrevio.archangel.android.utool.library.data.DeckTable.DECK_HISTORY.DeckHistoryInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for game-specific decks; every instance the static methods create comes from
 * CardGameInfo.createDeck, so the concrete type is chosen there.
 */
public abstract class Deck implements Parcelable {
	protected String				mDeckFullPath;
	protected String				mAuthor;
	protected boolean				mIsEdited;
	/**
	 * Card number to the number of copies of it in the deck; getCardList expands these counts into
	 * the saved card list.
	 */
	protected HashMap<String, Integer>	mCardData = new HashMap<String, Integer>();
	/**
	 * Card number to the data string returned by getDeckData, cached so that a repeated
	 * putCardCount call does not look the card up again.
	 */
	protected HashMap<String, String>	mCardInfo = new HashMap<String, String>();
	/**
	 * Card number to the most copies allowed; a missing entry is treated as 4 by putCardCount and
	 * readDeckFile.
	 */
	protected HashMap<String, Integer>	mMaxCount = new HashMap<String, Integer>();
	protected HashMap<String, Integer>	mNeostanId = new HashMap<String, Integer>();

	/**
	 * Copies per card name, added up across every card number sharing that name; putCardCount and
	 * readDeckFile key it by the name taken from mCardName.
	 */
	protected HashMap<String, Integer>	mNameCount = new HashMap<String, Integer>();
	/**
	 * Card number to card name, used to group different numbers under one name when limits are
	 * checked.
	 */
	protected HashMap<String, String>	mCardName = new HashMap<String, String>();

	public static final String		CARD_TAG = "Card";
	public static final String		CARD_LIST_TAG = "CardList";
	public static final String		INFORMATION_REGULATION_TAG = "Regulation";
	public static final String		INFORMATION_TAG = "Information";
	public static final String		INFORMATION_DECK_TITLE = "Title";
	public static final String		INFORMATION_AUTHOR = "Author";

	protected String				mDeckName = "";
	protected boolean				mIsReadOnly = true;
	/**
	 * Set when the deck was read with only its information part, so mCardData is empty until
	 * startLoadDeck reads the whole file again.
	 */
	protected boolean				mIsInformationOnly = false;
	/**
	 * Total copies in the deck; getCardList sizes its array from this, so it must equal the sum of
	 * the counts in mCardData.
	 */
	protected int					mCount = 0;
	protected Regulation			mRegulation;
	/** 幅 */
	protected int					mPictureWidth;
	/** 高さ */
	protected int					mPictureHeight;

	private static final boolean	DEBUG = true;
	private static final String		TAG = "Deck";	/* クラス名の設定 */
	
	abstract public String canPrintOut();

	/**
	 * 構築者
	 */
	public Deck() {
	}
	
	/**
	 * 画像の出力時のスタート
	 */
	public void startDrawPicture() {
	}

	abstract public void drawDeckPicture(Context context, Canvas canvas);
	abstract public void drawDeckPaper(Context context, Canvas canvas);

	/**
	 *  幅を取得する
	 * @return
	 */
	public int getPictureWidth() {
		return mPictureWidth;
	}

	/**
	 * 高さを取得する
	 * @return
	 */
	public int getPictureHeight() {
		return mPictureHeight;
	}

	/**
	 * Stores the deck under the key "Deck"; nothing is stored when either argument is null.
	 */
	public static void onSaveInstanceState(Deck instance, Bundle bundle) {
		if(instance != null) {
			if(bundle != null) {
				bundle.putParcelable("Deck", instance);
			}
		}
		return;
	}

	/**
	 * The restored deck becomes the static edit deck only when the caller passed null, so an
	 * existing edit deck is left in place.
	 */
	public static void onRestoreInstanceState(Deck instance, Bundle bundle) {
		if(bundle != null) {
			if(bundle.containsKey("Deck")) {
				boolean replaceEditDeck = (instance == null);
				instance = bundle.getParcelable("Deck");
				if(replaceEditDeck) {
					mInstance = instance;
				}
			}
		}
	}
	
	/**
	 * カードの最大枚数を取得する
	 * @param no カード番号
	 */
	public int getMaxCount(final String no) {
		// The second lookup depends on getDeckData having stored an entry for this number with the
		// application context.
		Integer count = mMaxCount.get(no);
		if(count == null) {
			getDeckData(UToolApplication.getInstance(), no);
			count = mMaxCount.get(no);
		}
		return count;
	}

	/**
	 * 編集デッキを取得する
	 * @return 編集デッキ
	 */
	public static Deck getEditDeck() { return mInstance; }
	/**
	 * 編集デッキをセットする
	 * @param deck 編集デッキ
	 */
	static public void setEditDeck(Deck deck) { mInstance = deck; }
	
	/**
	 *  デッキの編集を完了する
	 */
	public static void finishEditDeck() {
		mInstance = null;
	}	

	/**
	 * 新しい編集デッキを開始する
	 * @param cxt　コンテキスト
	 * @param deck_name デッキ名
	 * @param rule ルール
	 */
	public static void startNewEditDeck(Context cxt, String deck_name, Regulation rule) {
		// Nothing changes when the context or regulation is null, and any earlier edit deck stays
		// in place.
		if(cxt != null && rule != null) {
			mInstance = CardGameInfo.createDeck();
			mInstance.mDeckName = deck_name;
			mInstance.mRegulation = rule;
			mInstance.mIsEdited = false;
			mInstance.mIsReadOnly = false;
			// The path joins the deck folder, the deck name, a dot and the game's extension; no
			// file is written until outputFile runs.
			mInstance.mDeckFullPath =
					CardGameInfo.getDeckPath() + deck_name + "." + CardGameInfo.getExtension();
		}
	}
	
	/**
	 * 編集デッキを読み込む
	 * @param cxt コンテキスト
	 * @param deck 編集用デッキ
	 */
	public static void startLoadDeck(Context cxt, Deck deck) {
		// A deck holding only information is replaced by a full read of its file, which leaves the
		// edit deck null if that read fails.
		mInstance = deck;
		if(mInstance.mIsInformationOnly) {
			mInstance = readDeckFile(cxt, mInstance.mDeckFullPath);
		}
	}
	
	/**
	 * デッキを消す
	 */
	public static void removeDeck(Context cxt, Deck deck) {
		if(deck.mDeckFullPath != null) {
			final File f = new File(deck.mDeckFullPath);
			if(f.exists()) {
				// The toast is shown only when the file existed and was actually deleted.
				if(f.delete()) {
					Toast.makeText(cxt, R.string.success_delete_deck, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * デッキをコピーする
	 * @param cxt
	 */
	public static Deck copyDeck(Context cxt, Deck deck, File file, String deck_name) {
		// Returns null when the source has no path or no file, when the target file already
		// exists, or when copying or re-reading fails.
		Deck new_deck = null;
		if(deck.mDeckFullPath != null) {
			final File f = new File(deck.mDeckFullPath);
			if(f.exists()) {
				if(file.exists() == false) {
					FileChannel iChannel =null;
					FileChannel oChannel =null;
					//ストリームを取得します。
					try {
						iChannel =  new FileInputStream(f).getChannel();
						oChannel = new FileOutputStream(file).getChannel();
						// The source is copied byte for byte and then read back, so the copy gets
						// parsed and validated like any deck file.
						iChannel.transferTo(0, iChannel.size(), oChannel);
						iChannel.close();
						oChannel.close();
						new_deck = Deck.readDeckFile(cxt, file.getPath());
						if(new_deck != null) {
							new_deck.mDeckName = deck_name;
							new_deck.mDeckFullPath = file.getPath();
							// Written anew, so that outputFile inserts the copy's history row.
							file.delete();
							new_deck.outputFile(new_deck);
							// Without the rewritten file there is no copy.
							if(!file.exists()) {
								new_deck = null;
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return new_deck;
	}

	/**
	 * カード数の取得
	 * @param cardno カード番号
	 * @return カード数
	 */
	public int getCardCount(String cardno) {
		// A number that is not in the deck counts as 0.
		Integer count = mCardData.get(cardno);
		if(count == null) { count = 0; }
		String name = mCardName.get(cardno);
		// The value added here is the mNameCount entry stored under the card number itself, looked
		// up only when mCardName has a name for that number.
		Integer name_count = null;
		if(name != null) {
			name_count = mNameCount.get(cardno);
		}
		if(name_count == null) {
			name_count = 0;
		}
		count += name_count;
		
		return count;
	}
	
	/**
	 * カード数をセットする
	 * @param cxt
	 * @param cardno
	 * @param put_count
	 */
	public void putCardCount(final Context cxt, final String cardno, int put_count) {
		// Does nothing unless a context, a card number and a static edit deck are all present.
		if(cxt == null || cardno == null) return;
		if(mInstance == null) return;
		final ContentValues value = new ContentValues();
		value.put("deck_count", put_count);

		int count = getCardCount(cardno);
		// A request equal to the current count leaves everything unchanged, including the edited
		// flag.
		if(count != put_count) {
			final String name = mCardName.get(cardno);
			Integer name_count = null;
			if(name != null) {
				name_count = mNameCount.get(name);
			}
			if(name_count == null) {
				name_count = 0;
			}
			
			// Both branches below change mCount by the accepted difference, so the deck's total
			// stays the sum of mCardData.
			Integer ii = mMaxCount.get(cardno);
			int max_count = (ii == null) ? 4 : ii;
			if(count > 0) {
				// The total for the name is held to max_count (4 when the card has no entry);
				// name_count includes this number's own copies. For example, with max 4, 2 copies
				// from another number, 1 here, and a request for 4: 4 + 3 - 1 = 6 > 4, so
				// put_count becomes 4 - 3 + 1 = 2 and mCount rises by 1. If the name is already at
				// max, the request is dropped and the current count is kept.
				if(put_count + name_count - count > max_count) {
					if(name_count == max_count) {
						put_count = count;
					} else {
						put_count = max_count - name_count + count;
					}

					mCount += put_count - count;
					name_count = max_count;
					count = put_count + name_count - max_count;
					Toast.makeText(cxt, R.string.deck_name_over, Toast.LENGTH_SHORT).show();
				} else {
					mCount += put_count - count;
				}
			} else {
				// A card new to the deck has its data fetched once and cached in mCardInfo; an
				// empty or missing result is not cached.
				String data = mCardInfo.get(cardno);
				if(data == null) {
					data = getDeckData(cxt, cardno);
					if(data == null || data.equals("")) {
						data = "";
					} else {
						mCardInfo.put(cardno, data);
					}
				}
				value.put("card_id", cardno);
				value.put("deck_data", data);

				// With count 0 the clamp is max minus what other numbers of the name hold: max 4,
				// 3 held elsewhere and a request for 2 gives 2 + 3 > 4, so put_count becomes 1 and
				// mCount rises by 1.
				if(put_count + name_count - count > max_count) {
					if(name_count == max_count) {
						put_count = count;
					} else {
						put_count = max_count - name_count;
					}

					mCount += put_count - count;
					name_count = max_count;
					count = put_count + name_count - max_count;

					Toast.makeText(cxt, R.string.deck_name_over, Toast.LENGTH_SHORT).show();
				} else {
					mCount += put_count;
				}
			}
			mIsEdited = true;

			// After a clamp, name_count is max_count and count has been reset so that this stores
			// max_count; otherwise the name total moves by the change in this number's copies.
			mNameCount.put(name, put_count + name_count - count);
			UtoolLog.LogE(TAG, "count=" + put_count +
							" oldCount=" + count +
							" n=" + name_count +
							" mNames=" + (put_count + name_count - count));
			// A count of 0 is stored as an entry, not removed, so the number stays in mCardData
			// with no copies.
			mCardData.put(cardno, put_count);
		}
	}

	/**
	 * カード情報を取得する
	 * @param cardNo カード番号
	 * @return 
	 */
	public String getCardData(String cardNo) {
		return mCardInfo.get(cardNo);
	}
	
	/**
	 * カードリストを取得する
	 * @return カードリスト
	 */
	public String[] getCardList() {
		// Numbers are sorted as strings and each is repeated by its count, so {"B":1,"A":2} with
		// mCount 3 gives A, A, B.
		String[] cardList = new String[mCount];
		String[] cardnoList = new String[mCardData.size()];
		mCardData.keySet().toArray(cardnoList);
		LinkedList<String> card_list = new LinkedList<String>();
		for(int i=0; i<cardnoList.length; i++) {
			card_list.add(cardnoList[i]);
		}
		Collections.sort(card_list);

		int i=0;
		for(String cardNum : card_list) {
			int count = mCardData.get(cardNum);
			for(int a=0; a<count; a++) {
				cardList[i++] = cardNum;
			}
		}
		return cardList;
	}

	/**
	 * デッキファイルを出力する
	 */
	public void outputFile() {
		// Writes the static edit deck's content to this deck's path.
		outputFile(mInstance);
	}
	
	/**
	 * デッキデータを出力する
	 * @param deck 出力するデッキ
	 */
	public void outputFile(Deck deck) {
		UtoolLog.LogI(DEBUG, TAG, "start Deck outputFile");
		// The file written is this object's path, while the content and history values come from
		// the deck argument.
		final File f = new File(mDeckFullPath);
		boolean isSuccses = false;
		// Whether the file existed is taken before it is created, so a new file inserts a history
		// row and an existing one updates the row with the same path.
		final boolean isNew = !f.exists();
		
		try {
			if(!f.exists()) {
				final File d = new File(f.getParent());
				if(d.exists() == false) {
					d.mkdirs();
				}
				f.createNewFile();
			}
			final Document document = deck.createXMLDocument();
			TransformerFactory tffactory = TransformerFactory.newInstance();
			Transformer transformer = tffactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			Source src = new DOMSource(document);
			// The whole document is transformed into a string first, so the file is opened for
			// writing only once the XML has been produced.
			StringWriter sw = new StringWriter();
			Result result = new StreamResult(sw);
			transformer.transform(src, result);
			final FileOutputStream fs = new FileOutputStream(f);
			// OutputStreamWriter without a charset uses the platform default encoding.
			final OutputStreamWriter tf = new OutputStreamWriter(fs);
			tf.write(sw.toString());
			
			tf.flush();
			tf.close();
			mIsEdited = false;
			isSuccses = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		if(isSuccses) {
			final ContentValues val = new ContentValues();
			val.put("name", deck.getTitle());
			val.put("path", deck.getFilePath());
			val.put("is_deck", deck.isDeck() ? 1 : 0);
			// The regulation must be set here; a deck without one cannot reach this line without
			// failing.
			val.put("reguration", deck.getRegulation().name);
			val.put("last_update", new File(deck.getFilePath()).lastModified());
			// The subclass adds its own columns before the row is written.
			setDeckDB(val);
			if(isNew) {
				UToolApplication.getInstance().getContentResolver().insert
					(DECK_HISTORY.CONTENT_URI, val);
			} else {
				UToolApplication.getInstance().getContentResolver().update
					(DECK_HISTORY.CONTENT_URI, val,
							"path=?", new String[] { deck.getFilePath() });
			}
		}
		UtoolLog.LogI(DEBUG, TAG, "end   Deck outputFile");
	}
	
	/**
	 * xmlドキュメントを作成する
	 * @return xmlドキュメント
	 */
	public Document createXMLDocument() {
		Document document = null;
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
			document = dbuilder.newDocument();
			// The root tag comes from the subclass; Information holds Title, Regulation, Author
			// and any subclass tags, then CardList holds one Card element per copy.
			Element t_root = document.createElement(getRootTag());
			
			Element t_information = document.createElement(INFORMATION_TAG);
			
			Element t_tmp = document.createElement(INFORMATION_DECK_TITLE);
			Text tmp = document.createTextNode(mDeckName);
			t_tmp.appendChild(tmp);
			t_information.appendChild(t_tmp);
			
			t_tmp = document.createElement(INFORMATION_REGULATION_TAG);
			tmp = document.createTextNode(mRegulation.name);
			t_tmp.appendChild(tmp);
			t_information.appendChild(t_tmp);
			
			t_tmp = document.createElement(INFORMATION_AUTHOR);
			// The author written is the application's current author, not the mAuthor read from
			// the file.
			tmp = document.createTextNode(UToolApplication.getAuthor());
			t_tmp.appendChild(tmp);
			t_information.appendChild(t_tmp);
			
			writeInformationTag(document, t_information);

			t_root.appendChild(t_information);
			
			Element t_card_list = document.createElement(CARD_LIST_TAG);
			String[] data = getCardList();

			for(int i=0; i<data.length; i++) {
				t_tmp = document.createElement(CARD_TAG);
				tmp = document.createTextNode(data[i]);
				t_tmp.appendChild(tmp);
				t_card_list.appendChild(t_tmp);
			}
			t_root.appendChild(t_card_list);
			
			document.appendChild(t_root);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Null when no document builder could be made.
		return document;
	}
	
	/**
	 * Deckファイルを読み込む
	 * @param filename ファイル名
	 * @return デッキ　デッキの読み込みに失敗した場合はnull
	 */
	public static Deck readDeckFile(final Context cxt, String filename) {
		// Reads the full card list and shows a toast for each unknown card number.
		return readDeckFile(cxt, filename, false, true);
	}
	
	public static Deck readDeckFile(final Context cxt, String filename, final boolean isInfomationOnly, final boolean isDialog) {
		Deck deck = null;
		File target = new File(filename);
		ArrayList<String> card_list = new ArrayList<String>();
		if(target.exists()) {
			String readData = null;
			try {
				FileReader fr = new FileReader(target);
				final StringBuilder r_data = new StringBuilder();
				final BufferedReader reader = new BufferedReader(fr);
				String line;
				
				// readLine drops line endings, so the lines are joined with nothing between them
				// before parsing.
				do {
					line = reader.readLine();
					if(line != null) {
						r_data.append(line);
					}
				}while(line != null);
				reader.close();
				fr.close();
				readData = r_data.toString();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(readData != null) {
				final XmlPullParser xpp = Xml.newPullParser();
				try {
					xpp.setInput(new StringReader(readData));
					// A fresh subclass deck is created only after the text was read; a missing or
					// unreadable file returns null.
					deck = CardGameInfo.createDeck();
					deck.mDeckFullPath = filename;
					deck.mIsInformationOnly = isInfomationOnly;
					HashMap<String, Integer> cardData = new HashMap<String, Integer>();
					HashMap<String, Integer> nameSet = new HashMap<String, Integer>();
					deck.mCount = 0;
					
					int eventType = xpp.getEventType();
					HashMap<String, String> error = new HashMap<String, String>();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// The subclass sees each event first, including ones this loop then steps
						// past.
						deck.parseEvent(eventType, xpp);
						if(XmlPullParser.START_TAG == eventType) {
							String tag = xpp.getName();
							if(INFORMATION_TAG.equals(tag)) {
							} else if(CARD_LIST_TAG.equals(tag)) {
							} else {
								// For any tag other than Information and CardList the parser moves
								// to its content; an empty element yields END_TAG at once and is
								// skipped.
								xpp.next();
								eventType = xpp.getEventType();
								if(XmlPullParser.END_TAG != eventType) {
									if(CARD_TAG.equals(tag)) {
										if(isInfomationOnly == false) {
											final String cardno = xpp.getText();
											card_list.add(cardno);
										}
										xpp.next();
									} else if(INFORMATION_DECK_TITLE.equals(tag)) {
										deck.mDeckName = xpp.getText();
										xpp.next();
									} else if(INFORMATION_REGULATION_TAG.equals(tag)) {
										deck.mRegulation = RegulationList.getRegulationFromTitle
												(cxt, xpp.getText());
										xpp.next();
									} else if(INFORMATION_AUTHOR.equals(tag)) {
										deck.mAuthor = xpp.getText();
										xpp.next();
									}
								}
							}
						}
						eventType = xpp.next();
					}
					UtoolLog.LogD(DEBUG, TAG, "end   document");

					if(isInfomationOnly == false) {
						// getDeckDatas returns the numbers it recognises; every other number is
						// reported once, through the error map, and left out of the deck.
						List<String> result = deck.getDeckDatas(cxt, card_list);
						for(final String cardno : card_list) {
							Integer ii = cardData.get(cardno);
							int count = ii != null ? ii : 0;
							if(result.contains(cardno) == false) {
								String err = error.get(cardno);
								if(err == null) {
									error.put(cardno, "error");
									if(isDialog) {
										ErrorRunnable run = new ErrorRunnable();
										run.cardno = cardno;
										UToolApplication.postRunnable(run);
									}
								}
							} else {
								String name = deck.mCardName.get(cardno);
								ii = nameSet.get(name);
								int nameCount = ii != null ? ii : 0;
								ii = deck.mMaxCount.get(cardno);
								int maxCount = ii != null ? ii : 4;
								// The expression reduces to nameCount + 1, so a copy is added only
								// while the name stays within its maximum: with max 4, a fifth
								// copy of one name is dropped.
								if(nameCount + count - (count - 1) > maxCount) { 
								} else {
									deck.mCount++;
									count++;
									cardData.put(cardno, count);
									nameSet.put(name, nameCount + count - (count - 1));
								}
							}
						}
						// Counts are collected in fresh maps and swapped in only after every card
						// was checked.
						deck.mCardData = cardData;
						deck.mNameCount = nameSet;
					}
				} catch (XmlPullParserException e) {
					// a file that can't be read to its end is no deck
					e.printStackTrace();
					deck = null;
				} catch (IOException e) {
					e.printStackTrace();
					deck = null;
				}
				
				if(deck != null) {
					// ルールがなかったらnull
					if(deck.mRegulation == null) {
						// A deck whose regulation tag is missing or unrecognised is treated as
						// unreadable.
						deck = null;
					}
				}
			}
		}
		return deck;
	}

	/**
	 * Posted to the application so the invalid-number toast is shown from a Runnable rather than
	 * from inside the read.
	 */
	static class ErrorRunnable implements Runnable {
		public String cardno = null;
		@Override public void run() {
			if(cardno != null) {
				Toast.makeText(UToolApplication.getInstance(),
						cardno + "は無効なカードNoです。\nもう一度カードを追加して下さい。",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 編集されたか
	 * @return true:編集済み/false:未編集
	 */
	public boolean isEditable() { return mIsEdited; }
	
	/**
	 * デッキ編集時読み込み専用か
	 * @return true:専用/false:自由
	 */
	public boolean isReadOnly() {
		return mIsReadOnly;
	}
	
	
	/**
	 * デッキのタイトルを取得する
	 * @return デッキ名
	 */
	public String getTitle() {
		return mDeckName;
	}
	
	abstract public boolean isDeck();
	abstract public String getAnalyzeString();
	/** デッキの情報を取得する */
	abstract public void getDeckDB(Cursor cursor, DeckHistoryInfo info);

	abstract public void updateDeckInfo(Context cxt, TextView view);

	/**
	 * デッキのルールを取得する
	 * @return ルール　ルールがない場合はnull
	 */
	public Regulation getRegulation() {
		return mRegulation;
	}
	
	/**
	 * デッキファイルのフルパスを取得する
	 * @return 
	 */
	public String getFilePath() { return mDeckFullPath; }
	protected abstract String getRootTag();

	protected abstract boolean parseEvent(final int currentEvent, final XmlPullParser xpp);

	protected abstract String getDeckData(final Context cxt, final String cardno);
	
	protected abstract List<String> getDeckDatas(final Context cxt, final List<String> cardno);
	
	public abstract CardListInfo[] getSortedCardList();
	
	public abstract String getDeckKeyWord();
	
	public abstract String getDeckRecipeText(final Context cxt); 
	
	abstract public String getTocageUrl(final Context cxt); 
	
	protected abstract void writeInformationTag(final Document document, final Element information_tag);
	
	protected abstract void readToDeckData(final Parcel data);
	
	protected abstract void writeToDeckData(final Parcel data);
	
	/** デフォルトの最大枚数を取得する */
	abstract public int getDefaultMaxCount();

	abstract public void setDeckDB(final ContentValues content);

	public Map<String, Integer> getDeckData() {
		return mCardData;
	}
	
	/**
	 * 文字列のセットを行う
	 * @param pos
	 * @param text
	 * @param paint
	 */
	protected void setPaint(RectF pos, final String text, Paint paint) {
		// Lowers the text size one unit at a time until the measured text fits the rectangle's
		// width.
		final float width = pos.right - pos.left;
		float size = paint.measureText(text);
		while(size > width) {
			paint.setTextSize(paint.getTextSize() - 1);
			size = paint.measureText(text);
		}
	}
	
	/**
	 * 文字をキャンパスに描く
	 * @param canvas キャンパス
	 * @param text 文字
	 * @param pos　描画範囲レクト
	 * @param paint ペイント
	 */
	protected void canvasDrawText(Canvas canvas, 
			final String text, RectF pos, Paint paint, float text_size) {
		// The size is reset before fitting, and the text is drawn with its baseline on the
		// rectangle's bottom edge.
		paint.setTextSize(text_size);
		setPaint(pos, text, paint);
		canvas.drawText(text, pos.left, pos.bottom, paint);
	}
	
	/** 編集のデッキ */
	protected static Deck mInstance;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match createFromParcel exactly: strings, three flags, count,
		// regulation id, then three maps each as a size followed by pairs, then subclass data.
		dest.writeString(mDeckName);
		dest.writeString(mDeckFullPath);
		dest.writeString(mAuthor);
		dest.writeInt(mIsEdited ? 1 : 0);
		dest.writeInt(mIsReadOnly ? 1 : 0);
		dest.writeInt(mIsInformationOnly ? 1 : 0);
		dest.writeInt(mCount);
		// The regulation is sent as its id and looked up again on the receiving side, so it must
		// not be null.
		dest.writeInt(mRegulation.id);
		String key;
		dest.writeInt(mCardData.size());
		for(Iterator<String> it = mCardData.keySet().iterator(); it.hasNext(); ) {
			key = it.next();
			dest.writeString(key);
			dest.writeInt(mCardData.get(key));
		}
		dest.writeInt(mCardInfo.size());
		for(Iterator<String> it = mCardInfo.keySet().iterator(); it.hasNext(); ) {
			key = it.next();
			dest.writeString(key);
			dest.writeString(mCardInfo.get(key));
		}
		dest.writeInt(mMaxCount.size());
		for(Iterator<String> it = mMaxCount.keySet().iterator(); it.hasNext(); ) {
			key = it.next();
			dest.writeString(key);
			dest.writeInt(mMaxCount.get(key));
		}
		writeToDeckData(dest);
	}
	
	public String getThumbnail() {
		return null;
	}
	
	/** デッキファイルの最終更新時刻を返す 戻り値：０→デッキファイルがない */
	public long getLastUpdate() {
		long value = 0;
		File f = new File(mDeckFullPath);
		if(f != null) {
			value = f.lastModified();
		}
		return value;
	}

	public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator<Deck>() {
		public Deck[] newArray(int size) {
			// The array is filled with new empty decks rather than nulls.
			Deck[] deck = new Deck[size];
			for(int i=0; i<size; i++) {
				deck[i] = CardGameInfo.createDeck();
			}
			return deck;
		}
		public Deck createFromParcel(Parcel in) {
			Deck deck = CardGameInfo.createDeck();
			deck.mDeckName = in.readString();
			deck.mDeckFullPath = in.readString();
			deck.mAuthor = in.readString();
			deck.mIsEdited = (in.readInt() == 1);
			deck.mIsReadOnly = in.readInt() == 1;
			deck.mIsInformationOnly = in.readInt() == 1;
			deck.mCount = in.readInt();
			deck.mRegulation = RegulationList.getRegulation(UToolApplication.getInstance(),
					in.readInt());
			int count = in.readInt();
			for(int i=0; i<count; i++) {
				deck.mCardData.put(in.readString(), in.readInt());
			}
			count = in.readInt();
			for(int i=0; i<count; i++) {
				deck.mCardInfo.put(in.readString(), in.readString());
			}
			count = in.readInt();
			for(int i=0; i<count; i++) {
				deck.mMaxCount.put(in.readString(), in.readInt());
			}

			deck.readToDeckData(in);
			return deck;
		}
	};

	/**
	 * デッキ内のカードのNeostan IDが未取得ならカード情報を読み込む
	 */
	protected void outputCardText(StringBuilder builder,
			final int bitCount,
			final int bit) {
		// Only numbers with at least one copy are visited; getDeckData is called for those whose
		// Neostan ID is missing or 0 before the ID is read again.
		for(String cardno : mCardData.keySet()) {
			int count = mCardData.get(cardno);
			if(count != 0) {
				Integer neostanId = mNeostanId.get(cardno);
				if(neostanId == null || neostanId == 0) {
					getDeckData(UToolApplication.getInstance(), cardno);
				}
				int id = mNeostanId.get(cardno);
			}
		}
	}
}
