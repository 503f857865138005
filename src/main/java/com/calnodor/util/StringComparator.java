package com.calnodor.util;

/** 
 *  Provides localized collation services.
 *	
 *	@see StringComparator#getStringComparator(Group, int, int)
 */
public class StringComparator extends LocaleObj implements WeightSource
{
	/** {@link StringComparator} constructor */
	protected StringComparator(int nObjType, Group group, int lcidFormat, int lcidUI)
	{
		super(nObjType, lcidFormat, lcidUI);

		init(group, lcidFormat, lcidUI);
	}
	
	/** {@link StringComparator} constructor */
	protected StringComparator(Group group, int lcidFormat, int lcidUI)
	{
		this(s_nObjType, group, lcidFormat, lcidUI);
	}
	
	/** {@link StringComparator} constructor */
	protected StringComparator()
	{
		// lcidFormat 0 makes init return early, leaving the comparator unusable until init is
		// called again.
		this(s_nObjType, null, 0, 0);
	}
	
	/** (Re-)initializes the character comparator */
	public void init(Group group, int lcidFormat, int lcidUI)
	{
		m_lcidFormat = lcidFormat;
		m_lcidUI     = lcidUI;
		
		// With lcidFormat 0 only the ids are stored. The table, cursors and table fields keep
		// their previous values, null for a new object, so comparing needs a later init with a
		// nonzero id.
		if(lcidFormat == 0) return;
		
		m_wt = WeightTable.getInstance(group, lcidFormat);

		/*  set up info structures */
		m_info0 = new CharCursor();
		// New cursors replace the old ones, so re-initializing discards any preparsed string.
		m_info1 = new CharCursor();
		m_preparsedInfo = new WeightCursor();
		 
		/* snatch pointers to member data structures */
		m_latin1Table      = m_wt.m_latin1SortTable;
		// These copies must be refreshed whenever m_wt changes; init does both together.
		m_localTable       = m_wt.m_localSortTable;
		m_chLocalTableMin  = m_wt.m_chLocalTableMin;
		m_chLocalTableMax  = m_wt.m_chLocalTableMax;
	}
	
	/** @return an instance of {@link StringComparator} specific to the locale */
	public static StringComparator getStringComparator(
		Group group, int lcidFormat, int lcidUI
	)
	{
		StringComparator x;
		
		try {
			x = (StringComparator)Locale.createLocalizedInstance(StringComparator.class, lcidFormat);
			x.init(group, lcidFormat, lcidUI);
		} 
		catch(Throwable e)
		{
			// Any Throwable from creating or initializing the localized instance falls back to
			// this class. If init itself threw, the fallback constructor repeats the same init,
			// and that exception propagates.
			return new StringComparator(group, lcidFormat, lcidUI);
		}
		
		return x;
		
	}
	
	/* -- functions to sort strings -- */

	/** preparse function: accepts "text" buffer and parses it to internal structure */
	public final boolean preparse(char implObject[], int nLen, boolean fEnableWildcards) {
		return preparse(implObject, 0, nLen, fEnableWildcards);
	}
	/** preparse function: accepts "text" buffer and parses it to internal structure */
	public boolean preparse(char implObject[], int nOffset, int nLen, boolean fEnableWildcards)
	{
		// Preparse and every compare call rewrite the shared member cursors, so one instance
		// cannot serve concurrent callers.
		m_info0.setText(implObject, nOffset, nLen);
	   
		// Returns true when a wildcard stopped collection; only the weights before it are kept.
		return m_preparsedInfo.collectWeights(this, fEnableWildcards);
	}
	
	/** compares the "text" buffer to the previously preparsed buffer. */
	public final int compareToPreparsed(char implObject[], int nLen, boolean fIgnoreCase) {
		return compareToPreparsed(implObject, 0, nLen, fIgnoreCase);
	}
	/** compares the "text" buffer to the previously preparsed buffer. */
	public int compareToPreparsed(char implObject[], int nOffset, int nLen, boolean fIgnoreCase)
	{
		// This overwrites m_info0, which preparse also used. The preparsed weights survive because
		// collectWeights copied them into m_preparsedInfo, so one preparse can be compared against
		// many strings.
		m_info0.setText(implObject, nOffset, nLen);
		
		m_info0.rewindForward();
		m_preparsedInfo.rewindForward();
		
		while(_nextWeight(m_info0))
		{
			// Weight layout: bits 0-16 are the primary (0x1FFFF), bits 17-25 the secondary
			// (0x3FE0000), bits 26-30 the tertiary (0x7C000000), and bit 31 marks an entry that
			// needs expanding. Masking writes only into the cursor's weight field, never into the
			// tables or the preparsed array, so later passes reread full weights after a rewind.
			if((m_info0.weight &= 0x1FFFF) != 0)
			{
				// Zero-primary weights are skipped on both sides, so ignorable characters do not
				// shift the alignment. At the end _nextWeight leaves weight 0, which the next
				// check reads as the preparsed string being exhausted.
				while(_nextWeight(m_preparsedInfo) && (m_preparsedInfo.weight&=0x1FFFF)==0)
					/* empty body */;
				
				/* If we're at the end of weights for the pre-parsed
					string then declare this string bigger */
				if(m_preparsedInfo.weight==0)
					return(1);
				
				// Only the sign is meaningful: the result is a raw weight difference here, and 1
				// or -1 when one side runs out first. Each masked field is nonnegative and below
				// 2^31, so the subtraction cannot overflow.
				if(m_info0.weight != m_preparsedInfo.weight)
					return (m_info0.weight - m_preparsedInfo.weight);
			}
		}
		
		/* Check for a bigger preparsed guy */
		if(_nextWeight(m_preparsedInfo))
		{
			/* Keep going to make sure that it isn't zeroes */
			do
			{
				// A trailing run of zero-primary weights still counts as equal at this level.
				if((m_preparsedInfo.weight &= 0x1FFFF) != 0)
					return (-1);
			}
			while(_nextWeight(m_preparsedInfo));
		}
		
		/* have to break a tie.  Check secondary weight first. */
	
		/* collation type 1: French, secondary weights are compared backwards */
		if(m_wt.m_eCollationType == 1)
		{
			m_info0.rewindBackward();
			m_preparsedInfo.rewindBackward();
			
			/* find first weight since all secondary printable weights are
			at the same relative offset from the start of the weight. */
			int nSecondary0, nSecondary1 = 0;
			// The loop leaves through break only when the first side is exhausted. nSecondary0 is
			// then 0, and the tie falls through to the tertiary level.
			do
			{
				if (0 == (nSecondary0 = nextSecondaryFrench(m_info0)))
				{
					if (0 != nextSecondaryFrench(m_preparsedInfo))
						return -1;
					
					break;
				}
				
				nSecondary1 = nextSecondaryFrench(m_preparsedInfo);
	
			} while (nSecondary1 == nSecondary0);
		
			if(nSecondary0 != 0)
				return (nSecondary0 - nSecondary1);
		}
		else
		{
			// The rewind is required because the primary pass moved both cursors to the end and
			// overwrote their weights with primaries only.
			m_info0.rewindForward();
			m_preparsedInfo.rewindForward();
			
			int nSecondary0, nSecondary1;
			
			while(0 != (nSecondary0 = nextSecondary(m_info0)))
			{
				if(nSecondary0 != (nSecondary1 = nextSecondary(m_preparsedInfo)))
					return (nSecondary0 - nSecondary1);
			}
			
			if(0 != nextSecondary(m_preparsedInfo))
				return (-1);
		}
		
		// With fIgnoreCase, tertiary weights pass through WeightTableBase.foldCaseAndWidth before
		// comparison, on both sides alike.
		if (fIgnoreCase)
		{
			int nTertiary0, nTertiary1 = 0;
			
			m_info0.rewindForward();
			m_preparsedInfo.rewindForward();

			do
			{
				if(0 == (nTertiary0 = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info0))))
				{
					if (0 != WeightTableBase.foldCaseAndWidth(nextTertiary(m_preparsedInfo)))
						return (-1);
					break;
				}

				nTertiary1 = WeightTableBase.foldCaseAndWidth(nextTertiary(m_preparsedInfo));

			} while(nTertiary1 == nTertiary0);

			if(nTertiary0 != 0)
				return(nTertiary0 - nTertiary1);

		}
		else
		{
			int  nTertiary0, nTertiary1;
			
			m_info0.rewindForward();
			m_preparsedInfo.rewindForward();
			     /*
				While we still have a tertiary weight for this
				string:
				*/
			while(0 != (nTertiary0 = nextTertiary(m_info0)))
			{
				/*
				If nextTertiary() returned a different weight for
				m_preparsedInfo then return the appropriate value
				*/
				if(nTertiary0 != (nTertiary1 = nextTertiary(m_preparsedInfo)))
					return(nTertiary0 - nTertiary1);
			}
			/*
			If we still have a weight for the pre-parsed string
			then return that string is greater
			*/
			if(0 != nextTertiary(m_preparsedInfo))
				return(-1);
		}
		 
		/* weights are all exactly the same.  Declare strings equal. */
		return(0);
	}
	
	/** compare function: is passed two buffers to be examined. */
	public final int compare(
						 char implObject0[], int nLen0,
						 char implObject1[], int nLen1,
						 boolean fIgnoreCase
						 )
	{
		return compare(implObject0, 0, nLen0, implObject1, 0, nLen1, fIgnoreCase);
	}
	/** compare function: is passed two buffers to be examined. */
	public int compare(
						 char implObject0[], int nOffset0, int nLen0,
						 char implObject1[], int nOffset1, int nLen1,
						 boolean fIgnoreCase
						 )
	{
		// Same level-by-level algorithm as compareToPreparsed, but both sides are read from
		// characters.
		m_info0.setText(implObject0, nOffset0, nLen0);
		m_info1.setText(implObject1, nOffset1, nLen1);
		
		m_info0.rewindForward();
		m_info1.rewindForward();
		
		while(_nextWeight(m_info0))
		{
			if((m_info0.weight &= 0x1FFFF) != 0)
			{
				while(_nextWeight(m_info1) 
				      && (m_info1.weight&=0x1FFFF)==0)
					/* empty body */;
				
				/* If we're at the end of weights for the second
					string then declare this string bigger */
				if(m_info1.weight==0)
					return(1);
				
				if(m_info0.weight != m_info1.weight)
					return (m_info0.weight - m_info1.weight);
			}
		}
		
		/* Check for a bigger second string */
		if(_nextWeight(m_info1))
		{
			/* Keep going to make sure that it isn't zeroes */
			do
			{
				if((m_info1.weight &= 0x1FFFF) != 0)
					return (-1);
			}
			while(_nextWeight(m_info1));
		}
		
		/* have to break a tie.  Check secondary weight first. */
		
		/* collation type 1: French, secondary weights are compared backwards */
		if(m_wt.m_eCollationType == 1)
		{
			m_info0.rewindBackward();
			m_info1.rewindBackward();
			
			/* find first weight since all secondary printable weights are
			at the same relative offset from the start of the weight. */
			int nSecondary0, nSecondary1 = 0;
			do
			{
				if (0 == (nSecondary0 = nextSecondaryFrench(m_info0)))
				{
					if (0 != nextSecondaryFrench(m_info1))
						return -1;
					
					break;
				}
				
				nSecondary1 = nextSecondaryFrench(m_info1);
	
			} while (nSecondary1 == nSecondary0);
		
			if(nSecondary0 != 0)
				return (nSecondary0 - nSecondary1);
		}
		else
		{
			m_info0.rewindForward();
			m_info1.rewindForward();
			
			int nSecondary0, nSecondary1;
			
			while(0 != (nSecondary0 = nextSecondary(m_info0)))
			{
				if(nSecondary0 != (nSecondary1 = nextSecondary(m_info1)))
					return (nSecondary0 - nSecondary1);
			}
			
			if(0 != nextSecondary(m_info1))
				return (-1);
		}
		
		if (fIgnoreCase)
		{
			int nTertiary0, nTertiary1 = 0;
			
			m_info0.rewindForward();
			m_info1.rewindForward();

			do
			{
				if(0 == (nTertiary0 = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info0))))
				{
					if (0 != WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1)))
						return (-1);
					break;
				}

				nTertiary1 = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1));

			} while(nTertiary1 == nTertiary0);

			if(nTertiary0 != 0)
				return(nTertiary0 - nTertiary1);

		}
		else
		{
			int  nTertiary0, nTertiary1;
			
			m_info0.rewindForward();
			m_info1.rewindForward();
			     /*
				While we still have a tertiary weight for this
				string:
				*/
			while(0 != (nTertiary0 = nextTertiary(m_info0)))
			{
				/*
				If nextTertiary() returned a different weight for
				m_info1 then return the appropriate value
				*/
				if(nTertiary0 != (nTertiary1 = nextTertiary(m_info1)))
					return(nTertiary0 - nTertiary1);
			}
			/*
			If we still have a weight for the second string
			then return that string is greater
			*/
			if(0 != nextTertiary(m_info1))
				return(-1);
		}
		 
		/* weights are all exactly the same.  Declare strings equal. */
		return(0);
	}
	
	/** multipass compare function: is passed two buffers to be examined. */
	public final int multiPassCompare(
									int    nPass,
									char   implObject0[],
									int    nLen0,
									char   implObject1[],
									int    nLen1,
									boolean fIgnoreCase
									)
	{
		return multiPassCompare(nPass, implObject0, 0, nLen0, implObject1, 0, nLen1, fIgnoreCase);
	}
	
	/** multipass compare function: is passed two buffers to be examined. */
	public int multiPassCompare(
									int    nPass,
									char   implObject0[],
									int    nOffset0,
									int    nLen0,
									char   implObject1[],
									int    nOffset1,
									int    nLen1,
									boolean fIgnoreCase
									)
	{
		m_info0.setText(implObject0, nOffset0, nLen0);
		m_info1.setText(implObject1, nOffset1, nLen1);
		
		// nPass 0 compares primaries, 1 secondaries and 2 tertiaries, and any other value compares
		// nothing and returns 0. Each pass rewinds its cursors and ignores the other levels.
		switch(nPass)
		{
			default:
				break;
					
			case 0:
			{
				m_info0.rewindForward();
				m_info1.rewindForward();
				
				while(_nextWeight(m_info0))
				{
					if((m_info0.weight &= 0x1FFFF) != 0)
					{
						while(_nextWeight(m_info1) 
							  && (m_info1.weight&=0x1FFFF)==0)
							/* empty body */;
						
						/* If we're at the end of weights for the second
							string then declare this string bigger */
						if(m_info1.weight==0)
							return(1);
						
						if(m_info0.weight != m_info1.weight)
							return (m_info0.weight - m_info1.weight);
					}
				}
				
				/* Check for a bigger second string */
				if(_nextWeight(m_info1))
				{
					/* Keep going to make sure that it isn't zeroes */
					do
					{
						if((m_info1.weight &= 0x1FFFF) != 0)
							return (-1);
					}
					while(_nextWeight(m_info1));
				}
			}
			break;
			
			case 1:
			{
				/* have to break a tie.  Check secondary weight first. */
				
				/* collation type 1: French, secondary weights are compared backwards */
				if(m_wt.m_eCollationType == 1)
				{
					m_info0.rewindBackward();
					m_info1.rewindBackward();
					
					/*
					 * Find first weight since all secondary printable weights are
					 * at the same relative offset from the start of the weight.
					 */
					int nSecondary0, nSecondary1 = 0;
					do
					{
						if (0 == (nSecondary0 = nextSecondaryFrench(m_info0)))
						{
							if (0 != nextSecondaryFrench(m_info1))
								return -1;
							
							break;
						}
						
						nSecondary1 = nextSecondaryFrench(m_info1);
			
					} while (nSecondary1 == nSecondary0);
				
					if(nSecondary0 != 0)
						return (nSecondary0 - nSecondary1);
				}
				else
				{
					m_info0.rewindForward();
					m_info1.rewindForward();
					
					int nSecondary0, nSecondary1 = 0;
					
					do
					{
						if (0 == (nSecondary0 = nextSecondary(m_info0)))
						{
							if (0 != nextSecondary(m_info1))
								return(-1);
							break;
						}
						nSecondary1 = nextSecondary(m_info1);
					}
					while (nSecondary0 == nSecondary1);
					
					if(nSecondary0 != 0)
						return (nSecondary0 - nSecondary1);
				}
			}
			break;
			case 2:
			{
				if (fIgnoreCase)
				{
					int nTertiary0, nTertiary1 = 0;
					
					m_info0.rewindForward();
					m_info1.rewindForward();

					do
					{
						if(0 == (nTertiary0 = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info0))))
						{
							if (0 != WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1)))
								return (-1);
							break;
						}

						nTertiary1 = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1));

					} while(nTertiary1 == nTertiary0);

					if(nTertiary0 != 0)
						return(nTertiary0 - nTertiary1);

				}
				else
				{
					int  nTertiary0, nTertiary1 = 0;
					
					m_info0.rewindForward();
					m_info1.rewindForward();
					     /*
						While we still have a tertiary weight for this
						string:
						*/
					do
					{
						if(0 == (nTertiary0 = nextTertiary(m_info0)))
						{
							/*
							 * If we still have a weight for the second string
							 * then return that string is greater.
							 */
							if (0 != nextTertiary(m_info1))
								return(-1);
							break;
						}
						
						/*
						 * If nextTertiary() returned a different weight for
						 * this string then return the appropriate value
						 */
						nTertiary1 = nextTertiary(m_info1);
						
					} while (nTertiary0 == nTertiary1);
					
					if(nTertiary0 != 0)
						return(nTertiary0 - nTertiary1);
				}
			}
			break;
		}
		
		/* weights are all exactly the same.  Declare strings equal. */
		/* It is up to the caller to do the next pass test */
		return(0);
	}

	/** reads the cursor forward and returns the next secondary weight, or 0 at the end */
	public int nextSecondary(CharCursor psci)
	{
		// The cursor keeps one weight of lookahead in psci.weight. On entry it holds the next
		// unused weight (0 right after a rewind or for an ignorable), and on return it holds the
		// weight after the one consumed.
		int nSecondary = 0;

		for(;;) {
			if(psci.weight != 0) {
				nSecondary = psci.weight&0x3FE0000;
				
				// A zero-primary weight that follows a base carrying the default secondary 0x200
				// << 13 (0x400000) replaces that secondary and is consumed. Example: a base with
				// secondary 0x400000, then primary 0 with secondary 0x600000, gives 0x600000.
				if(_nextWeight(psci)
				   && (psci.weight & 0x1FFFF)==0
				   && nSecondary == (0x200 << 13)
				   && (psci.weight & 0x3FE0000) != 0
				)
				{
					nSecondary = psci.weight & 0x3FE0000;
					_nextWeight(psci);
				}
				
			} else if(!_nextWeight(psci))
				return(0);
			
			// A weight whose secondary is 0 yields nothing; the loop carries on with the weight
			// already read ahead.
			if(nSecondary != 0) break;
		}
		
		return(nSecondary);
	}
	/** reads the cursor forward and returns the next secondary weight, or 0 at the end */
	public int nextSecondary(WeightCursor psci)
	{
		int nSecondary = 0;

		for(;;)
		{
			if(psci.weight != 0)
			{
				nSecondary = psci.weight&0x3FE0000;
				
				if(_nextWeight(psci)
						&& (psci.weight & 0x1FFFF)==0
						&& nSecondary == (0x200 << 13)
						&& (psci.weight & 0x3FE0000) != 0
				)
				{
					nSecondary = psci.weight & 0x3FE0000;
					_nextWeight(psci);
				}
				
			} else if(!_nextWeight(psci))
				return(0);
			
			if(nSecondary != 0) break;
		}
		
		return(nSecondary);
	}

	/** reads the cursor backwards and returns the next secondary weight, or 0 at the start */
	public int nextSecondaryFrench(CharCursor psci)
	{
		int nSecondary = 0;
		
		for(;;)
		{
			if (psci.weight != 0)
			{
				nSecondary = psci.weight;
				// Read backwards, a weight with primary 0 is met before its base. Its secondary is
				// kept, and the base is skipped when the base holds the default secondary
				// 0x400000.
				if(_nextWeightBackwards(psci) && (nSecondary & 0x1FFFF) == 0)
				{
					if ((nSecondary &= 0x3FE0000) != 0
						&&(psci.weight & 0x3FE0000) == (0x200 << 13))
					{
		        		_nextWeightBackwards(psci);
		        	}
				}
				nSecondary &= 0x3FE0000;
			} else if (!_nextWeightBackwards(psci))
		 		return(0);
		 			
			if(nSecondary != 0) break;                         
		}
		
		return(nSecondary);
	}
	
	/** reads the cursor backwards and returns the next secondary weight, or 0 at the start */
	public int nextSecondaryFrench(WeightCursor psci)
	{
		int nSecondary = 0;
		
		for(;;)
		{
			if (psci.weight != 0)
			{
				nSecondary = psci.weight;
				if(_nextWeightBackwards(psci) && (nSecondary & 0x1FFFF) == 0)
				{
					if ((nSecondary &= 0x3FE0000) != 0
						&&(psci.weight & 0x3FE0000) == (0x200 << 13))
					{
		        		_nextWeightBackwards(psci);
		        	}
				}
				nSecondary &= 0x3FE0000;
			} else if (!_nextWeightBackwards(psci))
		 		return(0);
		 			
			if(nSecondary != 0) break;                         
		}
		
		return(nSecondary);
	}

	/** reads the cursor forward and returns the next tertiary weight, or 0 at the end */
	public int nextTertiary(CharCursor psci)
	{
		int nTertiary = 0;
		
		for(;;)
		{
			if (psci.weight != 0)
			{
				nTertiary = psci.weight;
				// Same lookahead and combining rule as nextSecondary. The tertiary kept is the
				// base weight's, and weights with tertiary 0 are skipped.
				if(_nextWeight(psci) && (psci.weight & 0x1FFFF) == 0)
				{
					if ((nTertiary & 0x3FE0000) == (0x200 << 13)
						&&(psci.weight & 0x3FE0000) != 0)
					{
						_nextWeight(psci);
					}
				}
				if((nTertiary&=0x7C000000) != 0) break;
			} else if (!_nextWeight(psci))
				return(0);
		}

		return(nTertiary);
	}
	/** reads the cursor forward and returns the next tertiary weight, or 0 at the end */
	public int nextTertiary(WeightCursor psci)
	{
		int nTertiary = 0;
		
		for(;;)
		{
			if (psci.weight != 0)
			{
				nTertiary = psci.weight;
				if(_nextWeight(psci) && (psci.weight & 0x1FFFF) == 0)
				{
					if ((nTertiary & 0x3FE0000) == (0x200 << 13)
						&&(psci.weight & 0x3FE0000) != 0)
					{
						_nextWeight(psci);
					}
				}
				if((nTertiary&=0x7C000000) != 0) break;
			} else if (!_nextWeight(psci))
				return(0);
		}

		return(nTertiary);
	}

	/* Read the next weight of the string held by the cursor */
	public boolean _nextWeight(CharCursor psci)
	{
		 char ch;
		 
		 /* 
		 	If we are unpacking the word representation
			of strings then attempt to return the next
			word of the word string
		 */
		 if(psci.seqPos < psci.seqLimit)
		 {
		 	// An expansion is drained first, one entry per call, before the next character is
		 	// read.
		 	psci.weight = (m_wt.m_sortSequences[psci.seqPos++]);
		 	return(true);
		 }
		
		/*
			If we're at the end of the character buffer
			and no weights are being unpacked then declare
			this as the end of the string.
		 */
		if( psci.pos >= psci.limit)
		{
			psci.weight = 0;
		
			return(false);
		}
		/*
			Else if there are more characters in the buffer
			then grab the next value
		 */
		else
		 ch = psci.text[psci.pos++];
		 
		/* For 8-bit characters snarf weight value from latin1
			table */
		if(ch < 0x100)
			psci.weight = (m_latin1Table[ch]);
		
		/* For chars outside the local range, use the general table */
		else if((ch > m_chLocalTableMax)
				||
				(ch < m_chLocalTableMin)
				)
		{
			/* Get direct index to minitable for this char's range. */
			int [] pWA = (m_wt.m_sortTable[ch >>> 10]);

			// Characters below 0x100 always use the Latin-1 table, even inside the local range.
			// Others outside [m_chLocalTableMin, m_chLocalTableMax] use 1024-entry blocks of
			// m_sortTable, e.g. U+4E2D reads block 0x13, entry 0x22D. A null block yields a built
			// weight with primary ch | 0x10000, secondary 0x400000 and tertiary 0x8000000, so such
			// characters order by code point among themselves.
			if(pWA == null)
				/*
					True unicode value is the char itself -- all same LP,2,3
					and exclusion char.  Construct the weight value.
				 */
				 psci.weight = ((   ch
								| 0x10000
								| 0x400000
								| 0x8000000 ));
				
			else
				/*
					Get all values from the table.  Special markers will
					be handled in the following if statements.
				 */
				psci.weight = (pWA[ch&0x3FF]);
		}
		else
			/* Pull weight from the mid table */
			psci.weight = (m_localTable[ch - m_chLocalTableMin]);
		 
		/* If we're dealing with a compressed weight type then .... */
		if((psci.weight&0x80000000)!=0)
		{
			/* If we're dealing with a character sequence then .... */
			if((psci.weight & 0x40000000) == 0)
			{
				/* Setup compression array traversal. */
				char chNext
					, chNext2 = (char)0xFFFF
					;
				
				// Bit 31 set with bit 30 clear marks a contraction. The low 16 bits index a chain
				// in m_compressions where each entry holds a character in its low half and the
				// index of the next candidate in its high half. The weight sits right after the
				// matching entry, or after the terminal 0xFFFF0000 entry when nothing matches,
				// which gives the weight of the character on its own.
				int nComp
					= psci.weight & 0xFFFF
					;
					
				/* Set chNext to the next char */
				chNext 
					= (psci.pos >= psci.limit)
					? 
						(char)0
					:
						(psci.text[psci.pos])
					;
					
				// A low half of 0xFFFF marks a two-character entry. The element after it holds the
				// first character low and the second high, both must match to consume two
				// characters, and the weight follows that second element. At the end of the buffer
				// the lookahead characters read as 0.
				for(;;)
				{
					/* Snarf compression data */
					int nCompData = m_wt.m_compressions[nComp];
					
					/*
						if this pair has reached the end of the compressions (that 
						is, the data is 0xFFFF0000) then we are the terminal
						weight
					 */
					if(nCompData == 0xFFFF0000)
						break;
						
					/*
						 If this is a pair then we have to get the next next character.  We're only
						 interested in it if the first one matches the first one then
						 set up chNext2 for future table examinations.
						 */
					
					if((nCompData & 0xFFFF)==0xFFFF)
					{
						/* Advance next compression pair */
						nComp++;
						
						/*
							Snarf compression data for next compression pair
						 */
						int nPairData = m_wt.m_compressions[nComp];
						
						/* Check if these match up */
						if((nPairData & 0xFFFF) == chNext)
						{
							/*
								Get the next next character if we haven't already
							 */
							if (chNext2 == (char)0xFFFF)
							{
								// 0xFFFF means the second lookahead character has not been read
								// yet, so it is fetched at most once per lookup.
								chNext2 = (psci.pos + 1 >= psci.limit) ? 0 : psci.text[psci.pos + 1];
							}
							
							if((nPairData >>> 16) == chNext2)
							{
								psci.pos += 2;
								
								break;
							}
						}
					}
					else if((nCompData & 0xFFFF) == chNext)
					{
						psci.pos++;
						
						break;
					}
					
					nComp = nCompData >>> 16;
				}
				
				/* The weight follows the matched or terminal compression entry */
				psci.weight = (m_wt.m_compressions[nComp + 1]);
			}
			/* else we have a string of word weights.  Set up the sequence array
			for subsequent retrieval. */
			else
			{
				// Bits 31 and 30 set mark an expansion. The low 16 bits give the start in
				// m_sortSequences and bits 16-20 the count. Example: start 10, count 3 returns
				// entry 10 now and entries 11 and 12 on the next two calls.
				psci.seqPos = psci.weight & 0xFFFF;
				psci.seqLimit = (psci.seqPos + ((psci.weight & 0x001F0000)>>>16) );
				psci.weight = (m_wt.m_sortSequences[psci.seqPos++]);
			}
		}
		
		/* Return true. */
		return(true);
	}
	
	/* Read the next preparsed weight */
	public boolean _nextWeight(WeightCursor psci)
	{
		/*
			If we're at the end of the weight buffer
			then declare this as the end of the string.
		 */
		if( psci.pos >= psci.count)
		{
			// Weight 0 after the end is what callers test to detect an exhausted side.
			psci.weight = 0;
		
			return(false);
		}
		/*
			Else if there are more weights in the buffer
			then grab the next value
		 */
		else
		 	psci.weight = (psci.weights[psci.pos++]);
		/* Return true. */
		return(true);
	}

	/** Reads the previous weight of the string held by the cursor */
	public boolean _nextWeightBackwards(CharCursor psci)
	{
		 char ch;

		/* 
			If we are unpacking the word representation
			of strings then attempt to return the next
			word of the word string
		 */
		 if(psci.seqPos > psci.seqLimit)
		 {
		 	psci.weight = (m_wt.m_sortSequences[psci.seqPos--]);
		 	return(true);
		 }
		
		/*
			If we're at the start of the character buffer
			and no weights are being unpacked then declare
			this as the end of the string.
		 */
		if(psci.pos < psci.start)
		{
			psci.weight = 0;
		
			return(false);
		}
		/*
			Else if there are more characters in the buffer
			then grab the next value
		 */
		else
		 ch = psci.text[psci.pos--];
		 
		/* For 8-bit characters snarf weight value from latin1
			table */
		if(ch < 0x100)
			psci.weight = (m_latin1Table[ch]);
		
		/* For chars outside the local range, use the general table */
		else if((ch > m_chLocalTableMax)
				|| (ch < m_chLocalTableMin)
				)
		{
			/* Get direct index to minitable for this char's range. */
			int[] pWA = (m_wt.m_sortTable[ch>>>10]);
			if(pWA == null)
				/*
					True unicode value is the char itself -- all same LP,2,3
					and exclusion char.  Construct the weight value.
				 */
				 psci.weight = ((   ch 
				 					| 0x10000
				 					| 0x400000
				 					| 0x8000000 
				 					));

			else
				/*
					Get all values from the table.  Special markers will
					be handled in the following if statements.
				 */
				psci.weight = (pWA[ch&0x3FF]);
		}
		else
			/* Pull weight from the mid table */
			psci.weight = (m_localTable[ch - m_chLocalTableMin]);
		 
		/* If we're dealing with a compressed weight type then .... */
		if((psci.weight&0x80000000)!=0)
		{
			/* If we're dealing with a character sequence then .... */
			if((psci.weight & 0x40000000) == 0)
			{
				/* Setup compression array traversal. */
				char chNext
					, chNext2 = (char)0xFFFF
					;
				
				int nComp
					= psci.weight & 0xFFFF
					;
					
				/* Set chNext to the next char */
				chNext 
					= (psci.pos < psci.start)
					? 
						(char)0
					:
						(psci.text[psci.pos])
					;
					
				for(;;)
				{
					/* Snarf compression data */
					int nCompData = m_wt.m_compressions[nComp];
					
					/*
						if this pair has reached the end of the compressions (that 
						is, the data is 0xFFFF0000) then we are the terminal
						weight
					 */
					if(nCompData == 0xFFFF0000)
						break;
						
					/*
						 If this is a pair then we have to get the next next character.  We're only
						 interested in it if the first one matches the first one then
						 set up chNext2 for future table examinations.
						 */
					
					if((nCompData & 0xFFFF)==0xFFFF)
					{
						/* Advance next compression pair */
						nComp++;
						
						/*
							Snarf compression data for next compression pair
						 */
						int nPairData = m_wt.m_compressions[nComp];
						
						/* Check if these match up */
						if((nPairData & 0xFFFF) == chNext)
						{
							/*
								Get the next next character if we haven't already
							 */
							if (chNext2 == (char)0xFFFF)
							{
								chNext2 = (psci.pos - 1 < psci.start) ? 0 : psci.text[psci.pos - 1];
							}
							
							if((nPairData >>> 16) == chNext2)
							{
								psci.pos -= 2;
								
								break;
							}
						}
					}
					else if((nCompData & 0xFFFF) == chNext)
					{
						psci.pos--;
						
						break;
					}
					
					nComp = nCompData >>> 16;
				}
				
				/* The weight follows the matched or terminal compression entry */
				psci.weight = (m_wt.m_compressions[nComp + 1]);
			}
		/* else we have a string of word weights.  Set up the sequence array
			for subsequent retrieval. */
			else
			{
				// Mirrors the forward expansion. Start 10, count 3 gives seqLimit 9 and seqPos 12,
				// returning entries 12, 11 and 10 in turn.
				psci.seqLimit = (psci.weight & 0xFFFF) - 1;
				psci.seqPos = (psci.seqLimit + ((psci.weight & 0x001F0000)>>>16) );
				psci.weight = (m_wt.m_sortSequences[psci.seqPos--]);
			}
		}
		
		/* Return true. */
		return(true);
	}
	
	/** Reads the previous preparsed weight */
	public boolean _nextWeightBackwards(WeightCursor psci)
	{
		/*
			If we're at the start of the weight buffer
			then declare this as the end of the string.
		 */
		if( psci.pos < 0)
		{
			psci.weight = 0;
		
			return(false);
		}
		/*
			Else if there are more weights in the buffer
			then grab the next value
		 */
		else
		 	psci.weight = (psci.weights[psci.pos--]);
		/* Return true. */
		return(true);
	}
	
	/** the weight table of the locale */
	public WeightTable m_wt;
	
	/** cursors over the compared strings */
	public CharCursor m_info0,m_info1;
	/** weights of the preparsed string */
	public WeightCursor m_preparsedInfo;
	
	/** pointer to our internal sorting table */
	public int [] m_latin1Table;
	/** pointer to our internal sorting table */
	public int [] m_localTable;
	/** pointer to our internal sorting table */
	public char m_chLocalTableMin, m_chLocalTableMax;

	/** returns the type of objects that are created from this class */
	public static int getObjType() { return s_nObjType; }

	private static int s_nObjType
		= LocaleObj.getNextObjType()
		;

	/** cursor over a character buffer, yielding its collation weights */
	public static class CharCursor {
		
		/** initializes the buffer */
		public void setText(char implObject[], int nOffset, int nLen)
		{
			text = implObject;
			start = nOffset;
			// limit is an absolute index, one past the last character.
			limit = nOffset + nLen;
		}

		/** positions the cursor at the start of the buffer */
		public void rewindForward()
		{
			// Clearing the sequence bounds drops any half-read expansion, so a rewind always
			// restarts from characters.
			seqLimit
			=
			seqPos
			=
			 0;
			
			pos = start;
			weight = 0;
		}

		/** positions the cursor at the last character of the buffer */
		public void rewindBackward()
		{
			seqLimit
			=
			seqPos
			=
			 0;
			
			pos = limit - 1;
			weight = 0;
		}

		/** the characters */
		public char text[];
		/** offset to the start */
		public int start;
		/** offset to the end   */
		public int limit;

		/** the current weight */
		public int weight;

		/** the current character position */
		public int pos;
		
		/** the end of the sort sequence being unpacked */
		public int seqLimit;
		/** the position in the sort sequence being unpacked */
		public int seqPos;

	}

	/** collation weights of a preparsed string */
	public static class WeightCursor {
		
		/** collects the weights to the internal buffer */
		public boolean collectWeights(StringComparator cmp, boolean fEnableWildcards)
		{
			boolean fWildcard = false;
			
			// Only the primary and secondary bits (0x3FFFFFF) are compared, so tertiary
			// differences do not stop a character from counting as '?' or '*'.
			int nQuestionMark = cmp.m_latin1Table['?']&0x3FFFFFF;
			int nAsterisk = cmp.m_latin1Table['*']&0x3FFFFFF;
			int nSecondary;

			CharCursor psci = cmp.m_info0;
			
			// limit is the absolute end index (offset plus length), so sizing uses that. Doubling
			// leaves room for expansions, and the buffer grows again below if more weights arrive.
			if((weights == null) || (weights.length < psci.limit))
				weights = new int[psci.limit*2];
			
			count = 0;
			psci.rewindForward();
			
			while (cmp._nextWeight(psci))
			{
				if(fEnableWildcards)
				{
					if(   ((nSecondary = (psci.weight & 0x3FFFFFF))==nQuestionMark)
						|| (nSecondary==nAsterisk)
						)
					{
						fWildcard = true;
						break;
					}
				}
				
				if(count >= weights.length)
				{
					int x[] = new int[count + psci.limit];
					System.arraycopy(weights, 0, x, 0, count);
					weights = x;
				}
				
				// Full unmasked weights are stored so the secondary and tertiary passes can still
				// read them.
				weights[count++] = psci.weight;
			}
			
			return(fWildcard);
		}

		/** positions the cursor at the first weight */
		public void rewindForward()
		{
			pos = 0;
			weight = 0;
		}

		/** positions the cursor at the last weight */
		public void rewindBackward()
		{
			pos = count - 1;
			weight = 0;
		}

		/** number of collected weights */
		public int count;
		/** the collected weights */
		public int weights[];
		
		/** the current weight */
		public int weight;

		/** the current position */
		public int pos;
	}
}
