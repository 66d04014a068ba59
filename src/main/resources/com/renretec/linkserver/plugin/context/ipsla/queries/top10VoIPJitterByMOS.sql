select j.CONTEXT_ID as device, j.rttMonLatestJitterOperTable$entryIndex as testIndex,
j.rttMonLatestJitterOperTable$rttMonLatestJitterOperMOS as mos, j.rttMonLatestJitterOperTable$rttMonLatestJitterOperAvgJitter as avgJitter
from users.*.devices.*:rttMonLatestJitterOperTable as j
order by mos
limit 10
