/*
 * Adds accessors to MTNodePacket for the ROAPError and ROAPErrorDetail children of a reply, plus
 * lookups that return child packets typed as LGNodePacket.
 */
package com.lge.tv.nfcapps.Base;

import bases.MTNodePacket;

import java.util.ArrayList;

public class LGNodePacket extends MTNodePacket {

	public String getROAPError() {
		
		final MTNodePacket kNodePacket = getNodePacketWithName( "ROAPError" );
		return ( kNodePacket == null ) ? null : kNodePacket.getTextValue();
	}

	public String getROAPErrorDetail() {
		
		final MTNodePacket kNodePacket = getNodePacketWithName( "ROAPErrorDetail" );
		return ( kNodePacket == null ) ? null : kNodePacket.getTextValue();
	}
	
	public boolean isSucceed() {

		final String kROAPError = getROAPError();
		// Compared as text: only "200" is success, and a missing ROAPError counts as failure.
		return ( kROAPError == null )? false : kROAPError.equalsIgnoreCase( "200" );
	}
	
	public boolean isUnauthorized() {
		
		final String kROAPError = getROAPError();
		return ( kROAPError == null )? false : kROAPError.equalsIgnoreCase( "401" );
	}
	
	public LGNodePacket getLGNodePacketWithName( String name ) {

		final MTNodePacket kPacket = super.getNodePacketWithName( name );
		// Returns an empty packet instead of null, so calls can be chained.
		if( kPacket == null ) { return new LGNodePacket(); }
		return ( LGNodePacket ) kPacket;
	}

	public ArrayList< LGNodePacket > getLGNodePacketList( String name ) {

		// Returns null, not an empty list, when there are no children. An empty name matches every
		// child; other names match case-insensitively. Every child must be an LGNodePacket or the
		// cast throws.
		ArrayList<LGNodePacket> kPacketLst = null;

		if( this._nodePacketLst == null ) {}
		else {
			kPacketLst = new ArrayList< LGNodePacket >();
    		
			final int kLen = this._nodePacketLst.size();
			for( int i = 0 ; i < kLen ; ++i ) { 
    		
				final LGNodePacket kNodePacket = ( LGNodePacket ) this._nodePacketLst.get( i );
				if( ( name.equals( "" ) ) || 
					( name.equalsIgnoreCase( kNodePacket.getName() ) ) ) {
    			
					kPacketLst.add( kNodePacket );
				}
			}
		}

		return kPacketLst;
	}
}
