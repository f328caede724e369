/*
 * Lets the user read and write MIFARE Classic tags through a single screen. A tag intent, at
 * launch or through onNewIntent, goes to processAdapterAction and then processIntent, which store
 * the intent and Tag in fields. Each button handler then reads those fields and the text boxes,
 * connects to the tag, authenticates the target sector with key A and reads or writes blocks.
 * Every handler appends its messages to the shared strUI log, which is shown in resultView_MF1
 * until the clear button empties it. Hex helpers convert between the key and data text and byte
 * arrays.
 */
package com.example.nfc_rfid_rw;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity {
	 /**
	  * Null until processIntent stores a tag intent; the UID button reads EXTRA_ID from it.
	  */
	 Intent m_intent;
	    /**
	     * The Tag taken from the last tag intent; every read and write handler calls
	     * MifareClassic.get on it, so nothing happens until a tag has been seen.
	     */
	    Tag m_tagFromIntent;
	 NfcAdapter nfcAdapter;
	 TextView resultView_MF1;
	Button qingping;
	Button xunka;
	Button duqu;
	Button xieru;
	Button readmore;
	Button writemore;
	Button changekey;
	
	EditText kuaihao;
	EditText mima;
	EditText inputdata;
	EditText shanquhao;
	EditText writemoredata;
	EditText newkey;
	
	 /**
	  * Accumulated output log: handlers append to it and then show the whole string, so results
	  * from earlier presses stay visible until the clear button resets it.
	  */
	 String strUI = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		xunka=findViewById(R.id.xunka);
		mima=findViewById(R.id.mima);
		
		resultView_MF1=findViewById(R.id.resultView_MF1);
		qingping=findViewById(R.id.qingping);
		kuaihao=findViewById(R.id.kuaihao);
		duqu=findViewById(R.id.duqu);
		xieru=findViewById(R.id.xieru);
		inputdata=findViewById(R.id.inputdata);
		
		readmore=findViewById(R.id.readmore);
		shanquhao=findViewById(R.id.start);
		
		writemore=findViewById(R.id.writemore);
		writemoredata=findViewById(R.id.writemoredata);
		
		changekey=findViewById(R.id.changekey);
		newkey=findViewById(R.id.newkey);
		
		
		// If NFC is missing or disabled, onCreate returns here, so no click listeners are attached
		// and the launch intent is never processed.
		nfcAdapter=NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter==null){
        	resultView_MF1.setText("设备不支持NFC！");
            return;
        }
        if (!nfcAdapter.isEnabled()){
        	resultView_MF1.setText("请在系统设置中先启用NFC功能！");
            return;
        }
        
        qingping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying strUI, and not just the view, keeps the old lines from coming back on
				// the next append.
				strUI="";
				resultView_MF1.setText(strUI);
			}
		});
        xunka.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_intent != null) 
				{	
					// bytesToHexString returns null for a null or empty ID, which the check below
					// turns into an ERROR line.
					byte[] myNFCID = m_intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                	String t=bytesToHexString(myNFCID);
                	if(t != null && t.length()!= 0)
                	{
                		strUI += "<UID> : " + t+'\n';
                	}else {
                		strUI+="ERROR"+"\n";
                	}
                	resultView_MF1.setText(strUI);
                    
				}
				else{
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}
		});
        
        
        duqu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (m_intent != null) {
					// The key field holds hex text; stringToBytes packs every two characters into
					// one byte, so "FFFFFFFFFFFF" gives six bytes of 0xFF for key A.
					String mimaStr=mima.getText().toString().trim();//hex密码
					byte[] passw=stringToBytes(mimaStr);//byte密码
					
					String address=kuaihao.getText().toString().trim();
					if((address==null)||(address.equals(""))){
						strUI+="address must be not null!!"+"\n";
					}else if((passw==null)||(passw.length<6)){
						strUI+="Key must be 12 hex digits!!"+"\n";
					}else{
						// The block field holds an absolute decimal block number counted across
						// the whole tag, not within a sector.
						int add=Integer.valueOf(address);
						if (null != m_tagFromIntent) {
							MifareClassic mfc=MifareClassic.get(m_tagFromIntent);
							if (null !=mfc) {
								try {
									mfc.connect();
									// Authentication is per sector, so the block number is first
									// mapped to the sector that holds it.
									int bSec=mfc.blockToSector(add);
									if(bSec<mfc.getSectorCount()){
										// A false result skips the read and adds "Please check you password" to the log.
										boolean auth=mfc.authenticateSectorWithKeyA(bSec, passw);
										if(auth){
											byte[] data=mfc.readBlock(add);
											if(data!=null){
												String t=bytesToHexString(data);
												strUI+="<DATA> "+add+" :\n"+t+"\n";
											}else{
												strUI+="Read "+add+" :"+"ERROR"+"\n";
											}
										}else{
											strUI+="Please check you password";
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
									strUI+="ERROR"+"\n";
								} finally {
									// The connection is opened and closed on every press, even when
									// it fails; the Tag is kept, but no connection is held between
									// handlers.
									try { mfc.close(); } catch (IOException e) { e.printStackTrace(); }
								}
							}
						}
					}
					resultView_MF1.setText(strUI);
				}else{
					resultView_MF1.setText("Please send the card to identify areas!");
				}
			}
		});
        
        xieru.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String mimaStr=mima.getText().toString().trim();//hex密码
				byte[] passw=stringToBytes(mimaStr);//byte密码
				
				String address=kuaihao.getText().toString().trim();
				
				String dataE=inputdata.getText().toString().trim();
				// getBytes uses the platform default charset, so each character of the text may
				// take one or more bytes.
				byte[] myByte=dataE.getBytes();
				byte[] pwrite=new byte[16];
				// The block is always 16 bytes: longer input is cut at 16 and shorter input is
				// padded with zeros, so "hello" writes 5 text bytes then 11 zero bytes.
				System.arraycopy(myByte, 0, pwrite, 0, myByte.length<=16?myByte.length:16);//数据拷贝
				
				if((address==null)||(address.equals(""))){
					strUI+="Address must be not null!!"+"\n";
				}else if((passw==null)||(passw.length<6)){
					strUI+="Key must be 12 hex digits!!"+"\n";
				}else{
					int add=Integer.valueOf(address);
					
					if (null != m_tagFromIntent) {
						MifareClassic mfc=MifareClassic.get(m_tagFromIntent);
						if (null !=mfc) {
							try {
								mfc.connect();
								int bSec=mfc.blockToSector(add);
								
								if(bSec<mfc.getSectorCount()){
									boolean auth=mfc.authenticateSectorWithKeyA(bSec, passw);
									if(auth){
										mfc.writeBlock(add, pwrite);
										strUI+="write data by ADDRESS: " +add+" success!"+"\n";
									}else{
										strUI+="Please check you password";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								strUI+="ERROR"+"\n";
							} finally {
								try { mfc.close(); } catch (IOException e) { e.printStackTrace(); }
							}
						}
					}
				}
				resultView_MF1.setText(strUI);
			}
		});
        
        readmore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mimaStr=mima.getText().toString().trim();//hex密码
				byte[] passw=stringToBytes(mimaStr);//byte密码
				String address=shanquhao.getText().toString().trim();
				
				if((address==null)||(address.equals(""))){
					strUI+="address must be not null!!"+"\n";
				}else if((passw==null)||(passw.length<6)){
					strUI+="Key must be 12 hex digits!!"+"\n";
				}else{
					// In this handler and the next two, the number in the start field is a sector
					// index, not a block number.
					int bSec=Integer.valueOf(address);
					
					
					if (null != m_tagFromIntent) {
						MifareClassic mfc=MifareClassic.get(m_tagFromIntent);
						if (null !=mfc) {
							try {
								mfc.connect();
								
								if(bSec<mfc.getSectorCount()){
									boolean auth=mfc.authenticateSectorWithKeyA(bSec, passw);
									if(auth){
										// The minus one leaves out the sector's last block, so for
										// a four-block sector only three blocks are read.
										int nCount =mfc.getBlockCountInSector(bSec)-1;
										// sectorToBlock gives the first absolute block of the
										// sector; for example, sector 1 on a tag with four blocks
										// per sector starts at block 4, so blocks 4, 5 and 6 are
										// read.
										int add=mfc.sectorToBlock(bSec);
										for(int i=0;i<nCount;i++){
											byte[] data=mfc.readBlock(add);
											if(data!=null){
												String t=bytesToHexString(data);
												strUI+="<DATA> "+add+" :\n"+t+"\n";
											}else{
												strUI+="Read "+add+" :"+"ERROR"+"\n";
											}
											add++;
										}
									}else{
										strUI+="Please check you password";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								strUI+="ERROR"+"\n";
							} finally {
								try { mfc.close(); } catch (IOException e) { e.printStackTrace(); }
							}
						}
					}
				}
				resultView_MF1.setText(strUI);
				
			}
		});
        
        writemore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mimaStr=mima.getText().toString().trim();//hex密码
				byte[] passw=stringToBytes(mimaStr);//byte密码
				String address=shanquhao.getText().toString().trim();
				String dataE=writemoredata.getText().toString().trim();
				byte[] myByte=dataE.getBytes();
				
				if((address==null)||(address.equals(""))||(myByte==null)){
					strUI+="address must be not null!!"+"\n";
				}else if((passw==null)||(passw.length<6)){
					strUI+="Key must be 12 hex digits!!"+"\n";
				}else{
					int bSec=Integer.valueOf(address);
					
					
					if (null != m_tagFromIntent) {
						MifareClassic mfc=MifareClassic.get(m_tagFromIntent);
						if (null !=mfc) {
							try {
								mfc.connect();
								
								if(bSec<mfc.getSectorCount()){
									boolean auth=mfc.authenticateSectorWithKeyA(bSec, passw);
									if(auth){
										int nCount =mfc.getBlockCountInSector(bSec)-1;
										int add=mfc.sectorToBlock(bSec);
										for(int i=0;i<nCount;i++){
											// A new zeroed buffer for each block means blocks past
											// the end of the input are written as all zeros.
											byte[] data=new byte[16];
											// Chunk i takes input bytes i*16 onward, at most 16 of
											// them; with 20 input bytes the first block gets bytes
											// 0–15, the second gets bytes 16–19 plus zeros, and
											// the third is all zeros.
											if((myByte.length-i*16)>0){//数据拷贝
												System.arraycopy(myByte, i*16, data, 0, (myByte.length-i*16)>16?16:(myByte.length-i*16));
											}
											mfc.writeBlock(add, data);
											add++;
										}
									}else{
										strUI+="Please check you password";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								strUI+="ERROR"+"\n";
							} finally {
								try { mfc.close(); } catch (IOException e) { e.printStackTrace(); }
							}
						}
					}
				}
				resultView_MF1.setText(strUI);
				
			}
		});
        
        changekey.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String mimaStr=mima.getText().toString().trim();//hex密码
				byte[] passw=stringToBytes(mimaStr);//byte密码
				String address=shanquhao.getText().toString().trim();
				
				String dataE=newkey.getText().toString().trim();
				byte[] newkeybuf=stringToBytes(dataE);
				// The entered key is copied to the front of a 16-byte block; bytes 6 to 15 are
				// then overwritten with the fixed values below, so only the first six bytes of the
				// entered key end up on the tag.
				byte[] pwrite=new byte[16];
				if(newkeybuf!=null)System.arraycopy(newkeybuf, 0, pwrite, 0, newkeybuf.length<=16?newkeybuf.length:16);//数据拷贝
				pwrite[6]=(byte)0xff;
				pwrite[7]=(byte)0x07;
				pwrite[8]=(byte)0x80;
				pwrite[9]=0x69;
				pwrite[10]=pwrite[11]=pwrite[12]=pwrite[13]=pwrite[14]=pwrite[15]=(byte)0xff;
				
				if((address==null)||(address.equals(""))){
					strUI+="Address must be not null!!"+"\n";
				}else if((passw==null)||(passw.length<6)||(newkeybuf==null)){
					strUI+="Key must be 12 hex digits!!"+"\n";
				}else{
					int bSec=Integer.valueOf(address);
					
					
					if (null != m_tagFromIntent) {
						MifareClassic mfc=MifareClassic.get(m_tagFromIntent);
						if (null !=mfc) {
							try {
								mfc.connect();
								if(bSec<mfc.getSectorCount()){
									int add=mfc.sectorToBlock(bSec);
									boolean auth=mfc.authenticateSectorWithKeyA(bSec, passw);
									if(auth){
										// The block written is the sector's last one (first block
										// plus block count minus one), the trailer that MIFARE
										// Classic uses to hold the sector's keys; the success
										// message reports the sector's first block number.
										mfc.writeBlock(add+mfc.getBlockCountInSector(bSec)-1, pwrite);
										strUI+="change sector key by ADDRESS: " +add+" success!"+"\n";												
									}else {
										strUI+="Please check you password";
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								strUI+="ERROR"+"\n";
							} finally {
								try { mfc.close(); } catch (IOException e) { e.printStackTrace(); }
							}
						}
					}
				}
				resultView_MF1.setText(strUI);
			}
		});
        
		
		// Handles the intent that started the activity, so a tag that launched the app is ready
		// without a second tap.
		processAdapterAction(getIntent());
		
		
	}

	 public void  processAdapterAction(Intent intent)
	    {	    	
		 	// The three discovery actions are all handled the same way; any other action leaves
		 	// the stored intent and tag unchanged.
		 	if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
	        {
	            System.out.println("ACTION_NDEF_DISCOVERED");
	            processIntent(intent);
	        }
	        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
	        {
	        	System.out.println("ACTION_TECH_DISCOVERED");
	            processIntent(intent);
	        }
	        else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
	        {
	        	System.out.println("ACTION_TAG_DISCOVERED");
	            processIntent(intent);
	        }
	    }

	    @Override
	    public void onNewIntent(Intent intent) {
	    	// Tags seen while the activity is running arrive here and replace the stored intent
	    	// and tag.
	    	processAdapterAction(intent);
	    }
	    //将获取到的字节数组转换成String类型
	    private String bytesToHexString(byte[] src)
	    {
	        // Builds "0x" followed by two lowercase hex digits per byte, so {0x1A, 0xFF} becomes
	        // "0x1aff"; the null return for empty input is checked by callers.
	        StringBuilder stringBuilder = new StringBuilder("0x");
	        if (src == null || src.length <= 0)
	        {
	            return null;
	        }

	        char[] buffer = new char[2];  
	        for (int i = 0; i < src.length; ++i)
	        {
	            // The unsigned shift and the mask give the high nibble without sign extension, so
	            // a negative byte such as 0xFF still yields 'f'.
	            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
	            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);     
	            System.out.println(buffer);
	            stringBuilder.append(buffer);
	        }
	        return stringBuilder.toString();
	    }
	    /** 
	        * 将十六进制字符串转换为字节数组，每两个字符对应一个字节
	        * @param hexString 十六进制字符串
	        * @return 字节数组，输入为空时返回null
	        */  
	       public static byte[] stringToBytes(String hexString)
	       	{
	       		// Returns null for empty input, which the handlers refuse as a key.
	       		if (hexString == null || hexString.equals(""))
	       		return null;

	       		hexString = hexString.toUpperCase();

	       		// Integer division drops a trailing odd character, so "ABC" yields a single byte
	       		// 0xAB.
	       		int length = hexString.length() / 2;

	       		char[] hexChars = hexString.toCharArray();

	       		byte[] d = new byte[length];

	       		for (int i = 0; i < length; i++)
	       		{
	       		int pos = i * 2;

	       		// For "a0ff", after upper-casing, d[0] is 0xA shifted left four bits OR 0x0, which
	       		// is 0xA0, and d[1] is 0xFF.
	       		d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
	       			}
	    return d;
	       			}

	    private static byte charToByte(char c)
	       			{
	       		// The index of the character in the digit string is its value, 0 to 15;
	       		// upper-casing in stringToBytes lets lowercase input match.
	       		return (byte) "0123456789ABCDEF".indexOf(c);
	       			}
	    private void processIntent(Intent intent) {
	    	 System.out.print("processIntent77777777777777777777");
	    	 System.out.print(intent.getAction());
	    	 // The stored intent and tag are what every button handler later uses.
	    	 m_intent=intent;
	        //获取Tag对象
	    	m_tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

	        //获取所有支持的技术
	        for (String tech : m_tagFromIntent.getTechList()){
	        	System.out.println(tech);
	        }
	    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	private void showToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
